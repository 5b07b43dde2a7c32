/*
 * Holds the tests that every remote backend runs. Each subclass supplies its endpoint, backend
 * type, uploader bean name, a file size and the number of parts that size splits into.
 * createBucket registers a bucket of that type with fixed test credentials. The tests put objects
 * through the proxy and check the uploader's task count, the stored SHA-256, reads after the local
 * copy is gone, raw GETs on the download URL, deletion by name, by id and in a batch, refused
 * puts, and what a failed upload leaves behind.
 */
package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.object.operator.AwsObjectOperator;
import com.veldevel.ocp.storage.object.operator.OssObjectOperator;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs on a backend with an object server, run by the subclass's type property against the
 * server that the README's test command started.
 */
abstract class RemoteObjectStorageTest extends ObjectStorageTestBase {

    /**
     * A single client shared by all tests fetches download URLs directly, so the checks do not go
     * through the proxy.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    ApplicationContext context;

    /** The object server's address, from the README's test command. */
    abstract String endpoint();

    abstract String uploaderName();

    abstract String type();

    abstract int fileSize();

    /** The parts that a file of fileSize() makes. */
    abstract int parts();

    /**
     * Registers the bucket with the bucket service only; a subclass whose server needs the bucket
     * to exist first overrides this.
     */
    CreateBucketRequest createBucket(String name) throws Exception {
        CreateBucketRequest request = bucketRequest(name, type());
        request.setEndpoint(endpoint());
        request.setRegion("us-east-1");
        request.setAccessKeyId("test");
        request.setAccessKeySecret("test");
        objectBucketService.createBucket(request);
        return request;
    }

    /**
     * Sets the private field by reflection on both operator beans, so the change applies whichever
     * backend the context uses. context.getBean(Class) throws if either bean is absent.
     */
    void setUploadPartTimeout(long millis) {
        Stream.of(OssObjectOperator.class, AwsObjectOperator.class).forEach(
                operator -> ReflectionTestUtils.setField(context.getBean(operator), "uploadPartTimeoutMillis", millis));
    }

    static HttpResponse<byte[]> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void storesReadsAndDeletesObjectsOnTheServerInPartsOnTheUploaderPool() throws Exception {
        createBucket("remote");
        byte[] content = randomBytes(fileSize());
        ThreadPoolTaskExecutor uploader = context.getBean(uploaderName(), ThreadPoolTaskExecutor.class);
        // The executor's task count is cumulative over the pool's life, and a cached Spring
        // context shares the pool between tests, so only the difference counts this put.
        long tasksBefore = uploader.getThreadPoolExecutor().getTaskCount();

        objectStorageServiceProxy.putObject(1L, "remote", newFile("big.bin", content));

        // The value 2 matches the core-pool-size property that each subclass sets.
        assertThat(uploader.getCorePoolSize()).isEqualTo(2);
        // One task per part. For OSS, 2,621,440 bytes in 1 MiB parts is 1 + 1 + 0.5, which gives 3
        // tasks.
        assertThat(uploader.getThreadPoolExecutor().getTaskCount() - tasksBefore).isEqualTo(parts());
        assertThat(objectStorageServiceProxy.existsObject("remote", "big.bin")).isTrue();
        assertThat(objectStorageServiceProxy.getObjectMeta("remote", "big.bin").getSha256())
                .isEqualTo(DigestUtils.sha256Hex(content));
        // With the local copy deleted, the bytes that come back cannot come from that file.
        Files.delete(localFile("remote", "big.bin"));
        assertThat(objectStorageServiceProxy.loadObjectAsResource("remote", "big.bin").getContentAsByteArray())
                .isEqualTo(content);
        String url = objectStorageServiceProxy.getDownloadUrl("remote", "big.bin");
        // A raw GET on the URL proves the link serves the stored bytes without the proxy.
        assertThat(get(url).body()).isEqualTo(content);

        objectStorageServiceProxy.deleteObject("remote", "big.bin");
        assertThat(objectStorageServiceProxy.existsObject("remote", "big.bin")).isFalse();
        // The URL taken before deletion now gets a 404, which shows the delete reached the server.
        assertThat(get(url).statusCode()).isEqualTo(404);
    }

    @Test
    void deletesByIdAndInABatch() throws Exception {
        createBucket("ids");
        ObjectStorageMeta first = objectStorageServiceProxy.putObject(1L, "ids", newFile("1.txt", new byte[] {1}));
        ObjectStorageMeta second = objectStorageServiceProxy.putObject(1L, "ids", newFile("2.txt", new byte[] {2}));
        ObjectStorageMeta third = objectStorageServiceProxy.putObject(1L, "ids", newFile("3.txt", new byte[] {3}));
        // The URL works before any delete, so the 404s below are caused by the deletes and not by
        // a bad URL.
        assertThat(get(objectStorageServiceProxy.getDownloadUrl("ids", "1.txt")).body()).containsExactly(1);

        objectStorageServiceProxy.deleteById(first.getId());
        objectStorageServiceProxy.batchDeleteByIds(List.of(second.getId(), third.getId()));

        // ".txt" is common to all three names, so an empty listing shows the meta rows are gone as
        // well as the objects.
        assertThat(objectStorageServiceProxy.listAllByBucketAndNameLike("ids", ".txt")).isEmpty();
        for (String name : List.of("1.txt", "2.txt", "3.txt")) {
            assertThat(get(objectStorageServiceProxy.getDownloadUrl("ids", name)).statusCode()).isEqualTo(404);
        }
    }

    @Test
    void putRefusesAFinishedNameAndAnUnknownBucket() throws Exception {
        createBucket("taken");
        File file = newFile("taken.txt", new byte[] {1});
        objectStorageServiceProxy.putObject(1L, "taken", file);

        // The same name is put a second time after the first put finished, so the name counts as
        // taken.
        assertError(ErrorCodes.FILE_ALREADY_EXISTS, () -> objectStorageServiceProxy.putObject(1L, "taken", file));
        // "nowhere" was never created.
        assertError(ErrorCodes.FILE_BUCKET_NOT_FOUND, () -> objectStorageServiceProxy.putObject(1L, "nowhere", file));
    }

    @Test
    void aFailedUploadEndsInAnErrorAndLeavesNoObjectBehind() throws Exception {
        createBucket("failing");
        File file = newFile("failing.bin", randomBytes(fileSize()));
        // The URL is taken before the put so it can still be checked after the put fails.
        String url = objectStorageServiceProxy.getDownloadUrl("failing", "failing.bin");
        // A row that a crash left in INIT makes the meta insert fail after the upload.
        jdbcTemplate.update("INSERT INTO object_meta (bucket, name, type, total_size, block_size, status)"
                + " VALUES ('failing', 'failing.bin', ?, 0, 0, 'INIT')", type());

        // The DuplicateKeyException reaches the caller unwrapped. The next checks show that the
        // bytes already uploaded were removed from both the server and the local directory.
        assertThrows(DuplicateKeyException.class, () -> objectStorageServiceProxy.putObject(1L, "failing", file));
        assertThat(get(url).statusCode()).isEqualTo(404);
        assertThat(localFile("failing", "failing.bin")).doesNotExist();

        // Removing the row lets the next attempt get past the meta insert, so only the part
        // timeout can make it fail.
        jdbcTemplate.update("DELETE FROM object_meta WHERE bucket = 'failing'");
        // With a zero part timeout, the put is expected to end in FILE_OPERATE_TIMEOUT.
        setUploadPartTimeout(0);
        try {
            assertError(ErrorCodes.FILE_OPERATE_TIMEOUT, () -> objectStorageServiceProxy.putObject(1L, "failing", file));
        } finally {
            // The finally block always puts back 600000 ms (ten minutes), because the operator
            // beans outlive this test in the cached context.
            setUploadPartTimeout(600000);
        }
    }

}
