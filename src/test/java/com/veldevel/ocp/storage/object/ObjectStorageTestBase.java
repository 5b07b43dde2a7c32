/*
 * Gives the object storage integration tests a common base. Spring injects the proxy, the bucket
 * service, the JDBC template and the local directory into each concrete subclass, and JUnit gives
 * each test its own temporary directory. Every test runs with an authentication whose name is "7"
 * and which has no authorities, and the context is cleared afterwards. Static and instance helpers
 * build bucket requests, repeatable random content and temporary files, and find the path of an
 * object's local copy.
 */
package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * What the storage tests share: the beans a host injects, the metadb, user 7 signed in, and small
 * helpers.
 */
abstract class ObjectStorageTestBase {

    @Autowired
    ObjectStorageServiceProxy objectStorageServiceProxy;
    @Autowired
    ObjectBucketService objectBucketService;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Value("${ocp.file.local.dir}")
    String localDir;
    @TempDir
    Path tempDir;

    @BeforeEach
    void signIn() {
        // The constructor that takes an authority list marks the token as authenticated, even with
        // null credentials and an empty list.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("7", null, List.of()));
    }

    @AfterEach
    void signOut() {
        // Clearing the context stops this identity from carrying over to whatever runs next on the
        // same thread.
        SecurityContextHolder.clearContext();
    }

    static void assertError(ErrorCodes errorCode, Executable executable) {
        // Passes only if the executable throws an OcpException with this code; no exception or any
        // other exception type fails the test.
        assertThat(assertThrows(OcpException.class, executable).getErrorCode()).isEqualTo(errorCode);
    }

    static byte[] randomBytes(int size) {
        byte[] content = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two calls with the same size return
        // equal arrays.
        new Random(size).nextBytes(content);
        return content;
    }

    static CreateBucketRequest bucketRequest(String name, String type) {
        CreateBucketRequest request = new CreateBucketRequest();
        request.setName(name);
        request.setType(type);
        return request;
    }

    File newFile(String name, byte[] content) throws IOException {
        // Files.write creates or overwrites the file under the per-test temporary directory, so
        // names can be reused across tests.
        return Files.write(tempDir.resolve(name), content).toFile();
    }

    Path localFile(String bucket, String name) {
        // A relative localDir resolves against the working directory, so "target/test-files/oss",
        // "remote" and "big.bin" give target/test-files/oss/remote/big.bin.
        return Path.of(localDir, bucket, name);
    }

}
