/*
 * Runs the shared remote storage tests against the OSS endpoint given in OCP_TEST_OSS_ENDPOINT,
 * with an uploader pool of two core threads. It adds two OSS-only checks: an upload to a port that
 * refuses connections, and an endpoint change through updateBucket.
 */
package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aliyun.oss.ClientException;
import com.veldevel.ocp.example.ObjectStorageExample;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * OSS on the stand-in in stubs/; the type property is "oss", as updateBucket wants it. A 2.5 MiB
 * file makes three parts of the default 1 MiB.
 */
@SpringBootTest(classes = ObjectStorageExample.class, properties = {
    "ocp.file.file-server.bucket.type=oss",
    "ocp.file.local.dir=target/test-files/oss",
    "ocp.object.storage.oss.uploader.core-pool-size=2"})
class OssObjectStorageTest extends RemoteObjectStorageTest {

    // This field is not final so one test can point it elsewhere. JUnit builds a new instance for
    // each test method by default, so the change does not outlast that test.
    private String endpoint = System.getenv("OCP_TEST_OSS_ENDPOINT");

    @Override
    String endpoint() {
        return endpoint;
    }

    @Override
    String type() {
        return "OSS";
    }

    @Override
    String uploaderName() {
        return "storageOssUploader";
    }

    @Override
    int fileSize() {
        // 5 × 512 × 1024 = 2,621,440 bytes.
        return 5 * 512 * 1024;
    }

    @Override
    int parts() {
        return 3;
    }

    @Test
    void failedUploadEndsInItsOwnErrorAndLeavesNoMeta() throws Exception {
        // Binding port 0 takes a free port, and closing the socket releases it, so connections to
        // that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            endpoint = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // createBucket reads endpoint(), so the bucket is registered with the refusing address set
        // just above.
        createBucket("refusing");

        assertThrows(ClientException.class,
                () -> objectStorageServiceProxy.putObject(1L, "refusing", newFile("x.bin", new byte[] {1})));
        // An empty result shows that the failed put left no meta row behind.
        assertThat(objectStorageServiceProxy.getObjectMetaNonException("refusing", "x.bin")).isEmpty();
    }

    @Test
    void updateBucketIsAllowedWhenTheTypePropertyIsOss() throws Exception {
        CreateBucketRequest request = createBucket("moved");
        // The request that created "moved" is reused, so only the endpoint differs in the update.
        request.setEndpoint("http://127.0.0.1:1");

        assertThat(objectBucketService.updateBucket(request).getEndpoint()).isEqualTo("http://127.0.0.1:1");
    }

}
