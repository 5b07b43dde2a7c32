/*
 * One object's metadata; bucket and name locate its local file, and id keys its rows in
 * object_block.
 */
package com.veldevel.ocp.storage.object.model;

import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;

import java.util.Date;

import lombok.Data;

/**
 * One stored object: a row of object_meta.
 */
@Data
public class ObjectStorageMeta {

    private Long id;
    private String bucket;
    private String name;
    private String type;
    private Long creatorId;
    private long totalSize;
    /**
     * Bytes per block in object_block; it is used as a buffer size, so it must be positive.
     */
    private long blockSize;
    private ObjectUploadStatus status;
    private String sha1;
    private String sha256;
    private Date createTime;

}
