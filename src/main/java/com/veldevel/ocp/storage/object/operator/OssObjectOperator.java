/*
 * Runs object operations against an OSS bucket through the OSS SDK. Each public method passes its
 * work to execute, which builds a client from the bucket row's endpoint and key pair, runs the
 * action and shuts the client down, so no client outlives a call. The multipart upload obtains an
 * upload id and leaves reading and sending the parts to MultipartUploads on the storageOssUploader
 * pool. It then completes the upload from the returned part tags. On a runtime failure it hands an
 * abort callback to MultipartUploads and rethrows.
 */
package com.veldevel.ocp.storage.object.operator;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Objects on an OSS server, reached by the bucket's endpoint and access keys.
 */
@Component
public class OssObjectOperator {

    /**
     * This executor is passed to MultipartUploads.uploadParts, which sends the parts through it.
     */
    @Autowired
    @Qualifier("storageOssUploader")
    private ThreadPoolTaskExecutor storageOssUploader;

    /**
     * Defaults to 600000 ms, ten minutes, when the property is unset; it is handed to uploadParts
     * together with the pool.
     */
    @Value("${ocp.file.upload-part-timeout-milliseconds:600000}")
    private long uploadPartTimeoutMillis;

    /**
     * A multipart upload of the local file in parts of blockSplitSize bytes; a failed one is aborted.
     */
    public void uploadPart(ObjectStorageBucket bucket, String name, File localFile, long totalSize,
            long blockSplitSize) {
        execute(bucket, oss -> {
            // This upload id ties every part, the completion and any abort to this one multipart
            // upload.
            String uploadId = oss.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket.getName(), name))
                    .getUploadId();
            try {
                // The callback sends one part: the byte array is wrapped in a stream with its
                // exact length, and the returned PartETag holds the part number and ETag that
                // completion needs.
                List<PartETag> partETags = MultipartUploads.uploadParts(storageOssUploader, localFile, totalSize,
                        blockSplitSize, (partNumber, content) -> oss.uploadPart(new UploadPartRequest(bucket.getName(),
                                name, uploadId, partNumber, new ByteArrayInputStream(content), content.length))
                                .getPartETag(),
                        uploadPartTimeoutMillis, bucket.getName(), name);
                // Completion joins the parts listed in partETags into the object; the result only
                // fills execute's type parameter and is dropped by uploadPart.
                return oss.completeMultipartUpload(
                        new CompleteMultipartUploadRequest(bucket.getName(), name, uploadId, partETags));
            } catch (RuntimeException e) {
                // Abort runs only on this failure path, so an upload whose parts failed is
                // discarded on the server; MultipartUploads.abort also receives the original
                // exception.
                MultipartUploads.abort(e, () -> oss.abortMultipartUpload(
                        new AbortMultipartUploadRequest(bucket.getName(), name, uploadId)));
                // The original exception is rethrown after the abort attempt, so the caller sees
                // the part failure itself.
                throw e;
            }
        });
    }

    public void deleteObject(ObjectStorageBucket bucket, String name) {
        execute(bucket, oss -> oss.deleteObject(bucket.getName(), name));
    }

    public void batchDeleteObjects(ObjectStorageBucket bucket, List<String> names) {
        // All keys go to the server in a single delete request.
        execute(bucket, oss -> oss.deleteObjects(new DeleteObjectsRequest(bucket.getName()).withKeys(names)));
    }

    /**
     * A GET link for the object, valid for expireMillis from now.
     */
    public String getPresignedDownloadUrl(ObjectStorageBucket bucket, String name, long expireMillis) {
        // Expiry is an absolute Date, e.g. expireMillis 3600000 gives a link that stops working
        // one hour after this call.
        return execute(bucket, oss -> oss.generatePresignedUrl(bucket.getName(), name,
                new Date(System.currentTimeMillis() + expireMillis)).toString());
    }

    public void loadObjectToLocalFile(ObjectStorageBucket bucket, String name, File localFile) {
        // The SDK writes the object's content into localFile.
        execute(bucket, oss -> oss.getObject(new GetObjectRequest(bucket.getName(), name), localFile));
    }

    private <T> T execute(ObjectStorageBucket bucket, Function<OSS, T> action) {
        // A new client per call picks up the bucket row's current endpoint and keys, so an updated
        // bucket takes effect on the next call.
        OSS oss = new OSSClientBuilder().build(bucket.getEndpoint(), bucket.getAccessKeyId(),
                bucket.getAccessKeySecret());
        try {
            return action.apply(oss);
        } finally {
            // shutdown sits in finally so the client's connections are released even when the
            // action throws.
            oss.shutdown();
        }
    }

}
