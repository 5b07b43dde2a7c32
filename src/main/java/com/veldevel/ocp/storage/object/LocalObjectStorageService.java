/*
 * Extends the backend contract with LOCAL-backend operations that take content as in-memory
 * streams or as given digests, and that backfill digests absent from stored metadata.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The LOCAL backend, with what only it offers.
 */
public interface LocalObjectStorageService extends ObjectStorageService {

    /**
     * Takes no content, only the object's size and digests as the caller gives them.
     */
    ObjectStorageMeta putExternalObject(String bucketName, String fileName, long size, String sha1, String sha256);

    ObjectStorageMeta putObject(long creatorId, String bucket, String fileName, long size,
            ByteArrayInputStream byteArrayInputStream) throws IOException;

    ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, String fileName, long size,
            ByteArrayInputStream byteArrayInputStream) throws IOException;

    void backfillSha256IfAbsent(ObjectStorageMeta ossMeta);

    void backfillSha1IfAbsent(ObjectStorageMeta ossMeta);

}
