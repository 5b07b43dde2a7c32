/*
 * Upload states an object passes through, held in ObjectStorageMeta.status.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

public enum ObjectUploadStatus {
    INIT,
    FINISHED,
    FAILED
}
