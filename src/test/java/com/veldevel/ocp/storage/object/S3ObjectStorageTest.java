package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.example.ObjectStorageExample;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * S3 on moto_server; S3 parts are at least 5 MiB, so an 11 MiB file makes three.
 */
@SpringBootTest(classes = ObjectStorageExample.class, properties = {
    "ocp.file.file-server.bucket.type=S3",
    "ocp.file.local.dir=target/test-files/s3",
    "ocp.object.storage.aws.uploader.core-pool-size=2"})
class S3ObjectStorageTest extends RemoteObjectStorageTest {

    @Override
    String endpoint() {
        return System.getenv("OCP_TEST_S3_ENDPOINT");
    }

    @Override
    String type() {
        return "S3";
    }

    @Override
    String uploaderName() {
        return "storageAwsUploader";
    }

    @Override
    int fileSize() {
        return 11 * 1024 * 1024;
    }

    @Override
    int parts() {
        return 3;
    }

    /** The bucket must exist on the server too. */
    @Override
    CreateBucketRequest createBucket(String name) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create(endpoint() + "/" + name)).PUT(HttpRequest.BodyPublishers.noBody())
                .build(), HttpResponse.BodyHandlers.discarding());
        return super.createBucket(name);
    }

    /** The timed-out upload is aborted, so none of its parts stay on the server. */
    @Test
    @Override
    void aFailedUploadEndsInAnErrorAndLeavesNoObjectBehind() throws Exception {
        super.aFailedUploadEndsInAnErrorAndLeavesNoObjectBehind();
        assertThat(new String(get(endpoint() + "/failing?uploads").body())).contains("ListMultipartUploadsResult")
                .doesNotContain("<UploadId>");
    }

}
