/*
 * Declares what each backend serves: storing objects from uploads, streams or local files,
 * deleting them by name or id, and serving them as download links, resources, existence checks or
 * metadata.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/**
 * Object storage on one backend; objectStorageServiceProxy routes to the configured one.
 */
public interface ObjectStorageService {

    ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file);

    /**
     * The size comes with the stream, since an InputStream does not tell its own length.
     */
    ObjectStorageMeta putInnerObject(String bucketName, String name, long size, InputStream in);

    ObjectStorageMeta putObject(long creatorId, String bucket, File file);

    ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, File file);

    void deleteObject(String bucket, String name);

    /**
     * Goes by the ObjectStorageMeta id rather than by bucket and name.
     */
    void deleteById(Long objectId);

    void batchDeleteByIds(List<Long> objectIds);

    String getDownloadUrl(String bucketName, String name);

    Resource loadObjectAsResource(String bucket, String name);

    boolean existsObject(String bucket, String name);

    ObjectStorageMeta getObjectMeta(String bucket, String name);

    List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucket, String nameLike);

    Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name);

}
