/*
 * Single ObjectStorageService entry point that forwards every call to one of three backend
 * implementations, chosen per call from the bucket type held by the property manager. The backends
 * are injected, registered in a type-keyed map after construction, and looked up through
 * getDefaultOssService on each request, so the map must be filled before any call. Only the two
 * upload methods add checks of their own: a file-name whitelist for external objects and an
 * extension rule for packages.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component("objectStorageServiceProxy")
public class ObjectStorageServiceProxy implements ObjectStorageService {

    /**
     * With several ObjectStorageService beans present, Spring resolves each of these fields by
     * matching the field name to a bean name.
     */
    @Autowired
    private ObjectStorageService localObjectStorageService;
    @Autowired
    private ObjectStorageService ossObjectStorageService;
    @Autowired
    private ObjectStorageService awsObjectStorageService;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Filled once in init; its keys are the three bucket types and its values their backends.
     */
    Map<BucketType, ObjectStorageService> ossServiceMap = new HashMap<>();

    /**
     * Runs after field injection, so the three backends are already set when they are put into the
     * map.
     */
    @PostConstruct
    public void init() {
        ossServiceMap.put(BucketType.LOCAL, localObjectStorageService);
        ossServiceMap.put(BucketType.OSS, ossObjectStorageService);
        ossServiceMap.put(BucketType.S3, awsObjectStorageService);
    }

    private ObjectStorageService getDefaultOssService() {
        // Reads the type on every call rather than caching it, so each request follows the
        // property value current at that moment.
        String bucketStr = propertyManager.getBucketType();
        BucketType bucketType = BucketType.fromValue(bucketStr);
        return ossServiceMap.get(bucketType);
    }

    public Set<BucketType> getAllTypes() {
        // Returns the map's live key view, not a copy.
        return this.ossServiceMap.keySet();
    }

    public ObjectStorageMeta putRpm(String bucketName, String name, MultipartFile file) {
        // Accepts names ending in ".rpm" or "tar.gz": "agent-1.0.rpm" passes, while "agent.zip" or
        // null is rejected with COMMON_ILLEGAL_ARGUMENT.
        ExceptionUtils.illegalArgs(name != null && (name.endsWith(".rpm") || name.endsWith("tar.gz")),
            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "fileName");

        // Calls the backend directly rather than this class's putExternalObject, so package
        // uploads skip the file-name whitelist.
        return getDefaultOssService().putExternalObject(bucketName, name, file);
    }

    @Override
    public ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file) {
        // Only names that the configured whitelist contains may be uploaded from outside; any
        // other name raises COMMON_ILLEGAL_ARGUMENT for "fileName".
        ExceptionUtils.illegalArgs(propertyManager.getUploadFileNameWhitelist().contains(name),
            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "fileName");

        return getDefaultOssService().putExternalObject(bucketName, name, file);
    }

    @Override
    public ObjectStorageMeta putInnerObject(String bucketName, String name, long size, InputStream in) {
        // Internal uploads have no name check and go straight to the selected backend.
        return getDefaultOssService().putInnerObject(bucketName, name, size, in);
    }

    @Override
    public ObjectStorageMeta putObject(long creatorId, String bucket, File file) {
        return getDefaultOssService().putObject(creatorId, bucket, file);
    }

    @Override
    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, File file) {
        return getDefaultOssService().putOrReplaceObject(creatorId, bucket, file);
    }

    @Override
    public void deleteObject(String bucket, String name) {
        getDefaultOssService().deleteObject(bucket, name);
    }

    @Override
    public void deleteById(Long objectId) {
        getDefaultOssService().deleteById(objectId);
    }

    @Override
    public void batchDeleteByIds(List<Long> objectIds) {
        getDefaultOssService().batchDeleteByIds(objectIds);
    }

    @Override
    public String getDownloadUrl(String bucketName, String name) {
        return getDefaultOssService().getDownloadUrl(bucketName, name);
    }

    @Override
    public Resource loadObjectAsResource(String bucket, String name) {
        return getDefaultOssService().loadObjectAsResource(bucket, name);
    }

    @Override
    public boolean existsObject(String bucket, String name) {
        return getDefaultOssService().existsObject(bucket, name);
    }

    @Override
    public ObjectStorageMeta getObjectMeta(String bucket, String name) {
        return getDefaultOssService().getObjectMeta(bucket, name);
    }

    @Override
    public List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucket, String nameLike) {
        return getDefaultOssService().listAllByBucketAndNameLike(bucket, nameLike);
    }

    @Override
    public Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name) {
        return getDefaultOssService().getObjectMetaNonException(bucket, name);
    }

}
