#!/usr/bin/env bash
# Builds the module and runs every test. It starts what the tests need on free loopback ports and
# stops it at the end: moto_server as the S3 server, and the OSS stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target

free_port() {
    python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'
}

wait_for_port() {
    for _ in $(seq 150); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 0.2
    done
    echo "nothing answers on port $1" >&2
    return 1
}

s3_port=$(free_port)
oss_port=$(free_port)
moto_server -H 127.0.0.1 -p "$s3_port" > target/moto_server.log 2>&1 &
moto_pid=$!
java stubs/OssStubServer.java "$oss_port" > target/oss-stub.log 2>&1 &
oss_pid=$!
trap 'kill $moto_pid $oss_pid 2>/dev/null || true' EXIT
wait_for_port "$s3_port"
wait_for_port "$oss_port"

export OCP_TEST_S3_ENDPOINT="http://127.0.0.1:$s3_port"
export OCP_TEST_OSS_ENDPOINT="http://127.0.0.1:$oss_port"
mvn -B test "$@"
