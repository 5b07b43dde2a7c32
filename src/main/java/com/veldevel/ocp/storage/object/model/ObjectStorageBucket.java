package com.veldevel.ocp.storage.object.model;

import lombok.Data;

/**
 * A bucket: a row of object_bucket. OSS and S3 buckets carry what reaches their server.
 */
@Data
public class ObjectStorageBucket {

    private String name;
    private String type;
    private String downloadUrlPrefix;
    private String endpoint;
    private String region;
    private String accessKeyId;
    private String accessKeySecret;

}
