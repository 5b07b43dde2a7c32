/*
 * Talks to an S3-compatible server one bucket at a time, building a client from that bucket's
 * endpoint, region and keys for each call and closing it afterwards. An upload opens a multipart
 * upload, has MultipartUploads send the parts on the shared uploader pool, and completes it with
 * the returned ETags or aborts it on failure. Downloads hand out a presigned link or stream the
 * object into a local file.
 */
package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * Objects on an S3 server, reached by the bucket's endpoint, region and access keys with
 * path-style addressing.
 */
@Component
public class AwsObjectOperator {

    /**
     * S3 refuses parts under 5 MiB but the last, so smaller split sizes are raised to this.
     */
    private static final long MIN_PART_SIZE = 5L * 1024 * 1024;

    /**
     * Every part of every upload becomes a task on this shared pool, so its size limits how many
     * parts travel at once.
     */
    @Autowired
    @Qualifier("storageAwsUploader")
    private ThreadPoolTaskExecutor storageAwsUploader;

    /**
     * One deadline for all parts of an upload, counted from when the last part is submitted; the
     * default is ten minutes.
     */
    @Value("${ocp.file.upload-part-timeout-milliseconds:600000}")
    private long uploadPartTimeoutMillis;

    /**
     * A multipart upload of the local file in parts of blockSplitSize bytes, at least 5 MiB; a failed
     * one is aborted.
     */
    public void uploadPart(ObjectStorageBucket bucket, String name, File localFile, long totalSize,
            long blockSplitSize) {
        // A failure here is outside the try below, since there is then no upload id to abort; the
        // id is completed or aborted before execute closes the client.
        execute(bucket, s3 -> {
            String uploadId = s3.createMultipartUpload(request -> request.bucket(bucket.getName()).key(name))
                    .uploadId();
            try {
                // S3Client is thread-safe, so pool threads share it. E.g. totalSize 12 MiB with
                // blockSplitSize 1 MiB is raised to 5 MiB, giving parts 1 and 2 of 5 MiB and part
                // 3 of 2 MiB; each task pairs its part number with the returned ETag, as
                // completion needs both.
                List<CompletedPart> parts = MultipartUploads.uploadParts(storageAwsUploader, localFile, totalSize,
                        Math.max(blockSplitSize, MIN_PART_SIZE), (partNumber, content) -> CompletedPart.builder()
                                .partNumber(partNumber)
                                .eTag(s3.uploadPart(request -> request.bucket(bucket.getName()).key(name)
                                        .uploadId(uploadId).partNumber(partNumber), RequestBody.fromBytes(content))
                                        .eTag())
                                .build(),
                        uploadPartTimeoutMillis, bucket.getName(), name);
                // uploadParts returns the parts in part-number order, which S3 requires for
                // completion.
                return s3.completeMultipartUpload(request -> request.bucket(bucket.getName()).key(name)
                        .uploadId(uploadId).multipartUpload(upload -> upload.parts(parts)));
            } catch (RuntimeException e) {
                // Covers part failures, timeouts and a failed completion alike; an abort that
                // fails too is suppressed into e, so the caller still sees the first failure.
                MultipartUploads.abort(e, () -> s3.abortMultipartUpload(
                        request -> request.bucket(bucket.getName()).key(name).uploadId(uploadId)));
                throw e;
            }
        });
    }

    public void deleteObject(ObjectStorageBucket bucket, String name) {
        execute(bucket, s3 -> s3.deleteObject(request -> request.bucket(bucket.getName()).key(name)));
    }

    /**
     * Sends all names in one DeleteObjects request; S3 accepts at most 1000 keys per request.
     */
    public void batchDeleteObjects(ObjectStorageBucket bucket, List<String> names) {
        execute(bucket, s3 -> s3.deleteObjects(request -> request.bucket(bucket.getName()).delete(delete -> delete
                .objects(names.stream().map(name -> ObjectIdentifier.builder().key(name).build()).toList()))));
    }

    /**
     * A GET link for the object, valid for expireMillis from now.
     */
    public String getPresignedDownloadUrl(ObjectStorageBucket bucket, String name, long expireMillis) {
        // Uses the same endpoint, region, keys and path-style setting as the client, so the link
        // has the form endpoint/bucket/key; the presigner is closed once the link is made.
        try (S3Presigner presigner = S3Presigner.builder()
                .endpointOverride(URI.create(bucket.getEndpoint()))
                .region(Region.of(bucket.getRegion()))
                .credentialsProvider(credentials(bucket))
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
                .build()) {
            // Signing is local, with no call to the server; e.g. expireMillis 3600000 gives a link
            // valid for one hour, and S3 allows at most seven days.
            return presigner.presignGetObject(request -> request.signatureDuration(Duration.ofMillis(expireMillis))
                    .getObjectRequest(get -> get.bucket(bucket.getName()).key(name))).url().toString();
        }
    }

    public void loadObjectToLocalFile(ObjectStorageBucket bucket, String name, File localFile) {
        // Streams the body into the file, creating parent folders and overwriting an existing
        // file, so the object never sits whole in memory.
        execute(bucket, s3 -> s3.getObject(request -> request.bucket(bucket.getName()).key(name),
                (response, in) -> {
                    FileUtils.copyInputStreamToFile(in, localFile);
                    return response;
                }));
    }

    /**
     * A client per call forgoes connection reuse but lets each bucket bring its own endpoint and
     * keys; since the client closes on return, action must finish all use of it first.
     */
    private <T> T execute(ObjectStorageBucket bucket, Function<S3Client, T> action) {
        try (S3Client s3 = S3Client.builder()
                .endpointOverride(URI.create(bucket.getEndpoint()))
                .region(Region.of(bucket.getRegion()))
                .credentialsProvider(credentials(bucket))
                .forcePathStyle(true)
                .build()) {
            return action.apply(s3);
        }
    }

    private StaticCredentialsProvider credentials(ObjectStorageBucket bucket) {
        return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(bucket.getAccessKeyId(), bucket.getAccessKeySecret()));
    }

}
