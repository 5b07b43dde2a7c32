/*
 * Base class for object storage services that combines three collaborators: ObjectMetaOperator for
 * metadata lookups, AuthenticationFacade for the current user, and LockManager for per-object
 * locks. Metadata lookups by bucket and name hide records still in INIT status, so a subclass sees
 * an object only after its upload has moved past initialization. getOperateLock returns a lock
 * that is already acquired, and the caller has to unlock it.
 */
package com.veldevel.ocp.storage.object.impl;

import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.AuthenticationException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.object.operator.ObjectMetaOperator;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class AbstractObjectStorageService implements ObjectStorageService {

    private final ObjectMetaOperator objectMetaOperator;
    private final AuthenticationFacade authenticationFacade;
    private final LockManager lockManager;

    public AbstractObjectStorageService(ObjectMetaOperator objectMetaOperator,
            AuthenticationFacade authenticationFacade, LockManager lockManager) {
        this.objectMetaOperator = objectMetaOperator;
        this.authenticationFacade = authenticationFacade;
        this.lockManager = lockManager;
    }

    /**
     * Bucket and name must both be non-empty, otherwise Validate rejects the call. A record still
     * in INIT status is treated the same as no record and ends in FILE_META_NOT_FOUND, which
     * carries the bucket and the name.
     */
    protected ObjectStorageMeta getObjectMeta(String bucket, String name, String type) {
        Validate.notEmpty(bucket, "bucket is empty");
        Validate.notEmpty(name, "fileName is empty");
        return Optional.of(objectMetaOperator.getObjectMeta(bucket, name, type))
            .filter(objectStorageMeta -> objectStorageMeta.getStatus() != ObjectUploadStatus.INIT)
            .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                ErrorCodes.FILE_META_NOT_FOUND, bucket, name));
    }

    /**
     * Lookup by id applies no status filter, so records in INIT status are returned here as well.
     */
    protected Optional<ObjectStorageMeta> getObjectMeta(Long objectId) {
        return objectMetaOperator.getObjectMetaByObjectId(objectId);
    }

    /**
     * Applies the same INIT filter as the method above, but a missing record yields an empty
     * Optional instead of an error.
     */
    protected Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name, String type) {
        return objectMetaOperator.getObjectMetaNonException(bucket, name, type)
            .filter(objectStorageMeta -> objectStorageMeta.getStatus() != ObjectUploadStatus.INIT);
    }

    protected List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucket, String nameLike, String type) {
        return objectMetaOperator.listByBucketAndNameLike(bucket, nameLike, type);
    }

    Long getCurrentUserId() throws AuthenticationException {
        return authenticationFacade.currentUserId();
    }

    /**
     * The key joins bucket, file name and server type with "#", for example "docs#a.txt#S3". Puts
     * and loads of the same object under one server type therefore compete for a single lock.
     * timeToLive goes to obtain, and tryLock waits at most the given milliseconds (the AWS default
     * is 20000, i.e. 20 s). A timeout is reported through ExceptionUtils with
     * FILE_OPERATE_TIMEOUT, and an interrupt as an unexpected error.
     */
    Lock getOperateLock(String bucket, String fileName, String fileServer, long tryLockTimeoutMillisSeconds,
            int timeToLive) {
        String lockKey = LockKeys.globalKey(String.join("#", bucket, fileName, fileServer));
        Lock lock = lockManager.obtain(lockKey, timeToLive);
        try {
            if (!lock.tryLock(tryLockTimeoutMillisSeconds, TimeUnit.MILLISECONDS)) {
                ExceptionUtils.illegalArgs(false, ErrorCodes.FILE_OPERATE_TIMEOUT, bucket, fileName);
            }
        } catch (InterruptedException e) {
            ExceptionUtils.unExpected(false, "Current thread interrupted.", e.getMessage());
        }
        return lock;
    }

}
