package com.veldevel.ocp.storage.object.operator;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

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
 * Objects on an S3 server, reached by the bucket's endpoint, region and access keys with
 * path-style addressing.
 */
@Component
public class AwsObjectOperator {

    /**
     * S3 refuses parts under 5 MiB but the last, so smaller split sizes are raised to this.
     */
    private static final long MIN_PART_SIZE = 5L * 1024 * 1024;

    @Autowired
    @Qualifier("storageAwsUploader")
    private ThreadPoolTaskExecutor storageAwsUploader;

    @Value("${ocp.file.upload-part-timeout-milliseconds:600000}")
    private long uploadPartTimeoutMillis;

    /**
     * A multipart upload of the local file in parts of blockSplitSize bytes, at least 5 MiB.
     */
    public void uploadPart(ObjectStorageBucket bucket, String name, File localFile, long totalSize,
            long blockSplitSize) {
        long partSize = Math.max(blockSplitSize, MIN_PART_SIZE);
        execute(bucket, s3 -> {
            String uploadId = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket.getName(), name))
                    .getUploadId();
            long partCount = Math.max(1, (totalSize + partSize - 1) / partSize);
            List<PartETag> partETags = MultipartUploads.uploadParts(storageAwsUploader, partCount,
                    partNumber -> s3.uploadPart(new UploadPartRequest().withBucketName(bucket.getName()).withKey(name)
                            .withUploadId(uploadId).withPartNumber(partNumber).withFile(localFile)
                            .withFileOffset((partNumber - 1) * partSize)
                            .withPartSize(Math.min(partSize, totalSize - (partNumber - 1) * partSize)))
                            .getPartETag(),
                    uploadPartTimeoutMillis, bucket.getName(), name);
            return s3.completeMultipartUpload(
                    new CompleteMultipartUploadRequest(bucket.getName(), name, uploadId, partETags));
        });
    }

    public void deleteObject(ObjectStorageBucket bucket, String name) {
        execute(bucket, s3 -> {
            s3.deleteObject(bucket.getName(), name);
            return null;
        });
    }

    public void batchDeleteObjects(ObjectStorageBucket bucket, List<String> names) {
        execute(bucket, s3 -> s3.deleteObjects(
                new DeleteObjectsRequest(bucket.getName()).withKeys(names.toArray(String[]::new))));
    }

    /**
     * A GET link for the object, valid for expireMillis from now.
     */
    public String getPresignedDownloadUrl(ObjectStorageBucket bucket, String name, long expireMillis) {
        return execute(bucket, s3 -> s3.generatePresignedUrl(bucket.getName(), name,
                new Date(System.currentTimeMillis() + expireMillis), HttpMethod.GET).toString());
    }

    public void loadObjectToLocalFile(ObjectStorageBucket bucket, String name, File localFile) {
        execute(bucket, s3 -> s3.getObject(new GetObjectRequest(bucket.getName(), name), localFile));
    }

    private <T> T execute(ObjectStorageBucket bucket, Function<AmazonS3, T> action) {
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(bucket.getEndpoint(), bucket.getRegion()))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(bucket.getAccessKeyId(), bucket.getAccessKeySecret())))
                .build();
        try {
            return action.apply(s3);
        } finally {
            s3.shutdown();
        }
    }

}
