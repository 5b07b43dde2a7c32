/*
 * Stores objects in S3 while keeping a metadata record and a local file copy for each object. A
 * put takes the per-object lock, checks the status of any existing record, writes the stream to a
 * local file (which also yields its SHA-256), uploads that file in parts, and then creates and
 * finishes the metadata record; on failure it undoes the steps already done. Loads hold the same
 * lock and serve the local copy, downloading it from the bucket first when it is missing. Bucket
 * and metadata lookups by name use the server type "S3".
 */
package com.veldevel.ocp.storage.object.impl;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.TimeoutException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.ObjectBucketServiceImpl;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.object.operator.AwsObjectOperator;
import com.veldevel.ocp.storage.object.operator.LocalFileOperator;
import com.veldevel.ocp.storage.object.operator.ObjectMetaOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service("awsObjectStorageService")
@Slf4j
public class AwsObjectStorageService extends AbstractObjectStorageService {

    private final ObjectMetaOperator objectMetaOperator;
    private final AwsObjectOperator awsObjectOperator;
    private final ObjectBucketServiceImpl objectBucketService;
    private final LocalFileOperator localFileOperator;

    /**
     * Longest wait for the per-object lock: 20000 ms (20 s) unless configured otherwise.
     */
    @Value("${ocp.file.try-lock-timeout-milliseconds:20000}")
    private long tryLockTimeoutMillisSeconds;

    /**
     * Lifetime of presigned download URLs; the default of 3600000 ms is one hour.
     */
    @Value("${ocp.file.oss.download-url.authorize.expire-milliseconds:3600000}")
    private long downloadUrlExpireTimeMillis;

    /**
     * Split size for part uploads. The SpEL default 1024*1024 gives 1048576 bytes (1 MiB), and the
     * injected value replaces the field initializer. initSaving also stores this value with the
     * record.
     */
    @Value("${ocp.file.oss-block-split-size:#{1024*1024}}")
    private long blockSplitSize = 1024 * 1024;

    /**
     * lock will expire after this time
     */
    private static final int LOCK_TIME_TO_LIVE = 30;

    /**
     * Serves as the metadata type, the bucket lookup type and part of the lock key. This keeps S3
     * objects apart from objects with the same bucket and name on other servers.
     */
    private static final String FILE_SERVER_TYPE = "S3";

    public AwsObjectStorageService(ObjectMetaOperator objectMetaOperator, AwsObjectOperator awsObjectOperator,
                                   ObjectBucketServiceImpl objectBucketService,
                                   LocalFileOperator localFileOperator, AuthenticationFacade authenticationFacade,
                                   LockManager lockManager) {
        super(objectMetaOperator, authenticationFacade, lockManager);
        this.objectMetaOperator = objectMetaOperator;
        this.awsObjectOperator = awsObjectOperator;
        this.objectBucketService = objectBucketService;
        this.localFileOperator = localFileOperator;
    }

    @Override
    public ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file) {
        // When the requested name is blank, the uploaded file's original name is used instead.
        String fileName = StringUtils.isNotBlank(name) ? name : file.getOriginalFilename();
        // try-with-resources closes the upload stream whether doPutObject returns or throws. Only
        // an IOException is wrapped into a 500 COMMON_UNEXPECTED; other failures pass through
        // unchanged.
        try (InputStream inputStream = file.getInputStream()) {
            return doPutObject(getCurrentUserId(), bucketName, fileName, file.getSize(), inputStream);
        } catch (IOException e) {
            log.info("Unexpected exception.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Save object fail", e.getMessage());
        }
    }

    @Override
    public ObjectStorageMeta putInnerObject(String bucketName, String name, long size, InputStream in) {
        //creatorId of inner file is 200
        return doPutObject(200L, bucketName, name, size, in);
    }

    /**
     * Fails with COMMON_UNEXPECTED when the file cannot be opened or read.
     */
    @Override
    public ObjectStorageMeta putObject(long creatorId, String bucket, final File file) {
        // The file's own name becomes the object name, and its length becomes the declared size.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return doPutObject(creatorId, bucket, file.getName(), file.length(), fileInputStream);
        } catch (IOException e) {
            log.warn("Read file fail.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Read file fail", e.getMessage());
        }
    }

    /**
     * The lock is taken first, so no other put or load of the same object can run between the
     * status check and the metadata write. The pre-check has its own try because the finally below
     * is not reached yet; without the unlock in that catch, a failed check would leave the lock
     * held.
     */
    private ObjectStorageMeta doPutObject(long creatorId, String bucket, String name, long totalSize,
            InputStream inputStream) {
        Lock lock = getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds, LOCK_TIME_TO_LIVE);
        try {
            prePutObjectCheck(bucket, name);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
        ObjectStorageMeta ossMeta = null;
        try {
            // The local copy is written first and returns the content's SHA-256 together with the
            // file. That hash is stored on the record once saving finishes.
            Pair<String, File> localFileInfo = localFileOperator.writeContent(bucket, name, totalSize, inputStream);
            String sha256 = localFileInfo.getLeft();
            File localFile = localFileInfo.getRight();
            ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
            awsObjectOperator.uploadPart(bucketMeta, name, localFile, totalSize, blockSplitSize);
            // The record is created only after the upload succeeds. Any failure before this line
            // leaves ossMeta null, so no record exists to clean up.
            ossMeta = objectMetaOperator.initSaving(bucket, creatorId, name, totalSize, blockSplitSize, FILE_SERVER_TYPE);
            objectMetaOperator.finishSaving(ossMeta.getId(), sha256);
            ossMeta.setSha256(sha256);
            log.info("Init saving object, creatorId={}, bucket={}, name={}, objectId={}",
                creatorId, bucket, name, ossMeta.getId());
        } catch (TimeoutException e) {
            if (ossMeta != null) {
                objectMetaOperator.markFailed(ossMeta.getId());
            }
            throw e;
        } catch (Exception e) {
            log.info("Unexpected exception when saving.", e);
            if (ossMeta != null && ossMeta.getId() != null) {
                objectMetaOperator.deleteByObjectId(ossMeta.getId());
            }
            try {
                awsObjectOperator.deleteObject(objectBucketService.getBucket(bucket, FILE_SERVER_TYPE), name);
            } catch (RuntimeException deleteException) {
                e.addSuppressed(deleteException);
            }
            localFileOperator.deleteQuietly(bucket, name);
            throw e;
        } finally {
            // Runs on success and on both failure paths, so once the pre-check has passed the lock
            // taken at the top is released.
            lock.unlock();
        }
        return ossMeta;
    }

    @Override
    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, File file) {
        if (existsObject(bucket, file.getName())) {
            deleteObject(bucket, file.getName());
        }
        return putObject(creatorId, bucket, file);
    }

    @Override
    public boolean existsObject(String bucket, String name) {
        return super.getObjectMetaNonException(bucket, name, FILE_SERVER_TYPE).isPresent();
    }

    @Override
    public ObjectStorageMeta getObjectMeta(String bucketName, String fileName) {
        return super.getObjectMeta(bucketName, fileName, FILE_SERVER_TYPE);
    }

    @Override
    public List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucket, String nameLike) {
        return super.listAllByBucketAndNameLike(bucket, nameLike, FILE_SERVER_TYPE);
    }

    @Override
    public Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name) {
        return super.getObjectMetaNonException(bucket, name, FILE_SERVER_TYPE)
            .filter(objectStorageMeta -> objectStorageMeta.getStatus() != ObjectUploadStatus.INIT);
    }


    @Transactional
    @Override
    public void deleteObject(String bucket, String name) {
        ObjectStorageMeta ossMeta = getObjectMeta(bucket, name);
        Long objectId = ossMeta.getId();
        log.info("Delete object, bucket={}, name={}, objectId={}", bucket, name, objectId);
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        awsObjectOperator.deleteObject(bucketMeta, name);
        objectMetaOperator.deleteByObjectId(objectId);
        localFileOperator.deleteQuietly(bucket, name);
    }

    @Override
    @Transactional
    public void deleteById(Long objectId) {
        if (objectId == null) {
            return;
        }
        log.info("Delete object object, objectId={}", objectId);
        Optional<ObjectStorageMeta> objectMetaOpt = objectMetaOperator.getObjectMetaByObjectId(objectId);
        if (!objectMetaOpt.isPresent()) {
            return;
        }
        ObjectStorageMeta objectMeta = objectMetaOpt.get();
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(objectMeta.getBucket(), FILE_SERVER_TYPE);
        awsObjectOperator.deleteObject(bucketMeta, objectMeta.getName());
        objectMetaOperator.deleteByObjectId(objectId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteByIds(List<Long> objectIds) {
        if (objectIds == null || objectIds.isEmpty()) {
            return;
        }
        log.info("Batch delete object, objectIds={}", objectIds);

        // Each bucket's objects are deleted from that bucket.
        List<ObjectStorageMeta> objectStorageMetas = objectMetaOperator.listByObjectIdIn(objectIds);
        // Ids without a record are skipped. If none of the ids match, nothing is deleted remotely
        // or in the metadata.
        if (objectStorageMetas.isEmpty()) {
            return;
        }
        // Names are grouped by bucket, so the remote side gets one batch call per bucket. For
        // example, objects a and b in bucket x plus c in bucket y give calls for x:[a, b] and
        // y:[c].
        objectStorageMetas.stream()
            .collect(Collectors.groupingBy(ObjectStorageMeta::getBucket,
                Collectors.mapping(ObjectStorageMeta::getName, Collectors.toList())))
            .forEach((bucket, objectNames) -> awsObjectOperator.batchDeleteObjects(
                objectBucketService.getBucket(bucket, FILE_SERVER_TYPE), objectNames));
        // Rows are deleted for the caller's full id list rather than only the fetched rows.
        // rollbackFor = Exception makes checked exceptions roll back the metadata changes as well.
        objectMetaOperator.deleteByObjectIdIn(objectIds);
    }

    @Override
    public String getDownloadUrl(String bucket, String name) {
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        return awsObjectOperator.getPresignedDownloadUrl(bucketMeta, name, downloadUrlExpireTimeMillis);
    }

    @Override
    public Resource loadObjectAsResource(String bucket, String name) {
        Lock lock = getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds, LOCK_TIME_TO_LIVE);
        try {
            ObjectStorageMeta ossMeta = getObjectMeta(bucket, name);
            log.info("Load object data, bucket={}, name={}, objectId={}", bucket, name, ossMeta.getId());
            return loadResourceFromLocalhost(ossMeta);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The bucket lookup's result is unused; only what the call itself does for this bucket
     * matters. The existing record then decides the outcome: no record lets the put proceed;
     * FINISHED is reported as FILE_ALREADY_EXISTS; FAILED has its stale record deleted and the put
     * proceeds; any other status is treated as an upload in progress and raises ConflictException.
     * INIT records never reach these checks because the lookup filters them out.
     */
    private void prePutObjectCheck(String bucket, String name) {
        objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        Optional<ObjectStorageMeta> objectStorageMeta = getObjectMetaNonException(bucket, name);
        if (!objectStorageMeta.isPresent()) {
            return;
        }
        if (objectStorageMeta.get().getStatus() == ObjectUploadStatus.FINISHED) {
            ExceptionUtils.illegalArgs(false, ErrorCodes.FILE_ALREADY_EXISTS, bucket, name);
            return;
        }
        if (objectStorageMeta.get().getStatus() == ObjectUploadStatus.FAILED) {
            objectMetaOperator.deleteByObjectId(objectStorageMeta.get().getId());
            return;
        }
        throw new ConflictException(ErrorCodes.FILE_IS_UPLOADING, bucket, name);
    }

    /**
     * A missing local copy is first downloaded from the bucket. An IOException during that
     * download becomes a 500 COMMON_UNEXPECTED.
     */
    private Resource loadResourceFromLocalhost(ObjectStorageMeta ossMeta) {
        String bucket = ossMeta.getBucket();
        String name = ossMeta.getName();
        if (localFileOperator.isLocalFileAbsent(ossMeta)) {
            try {
                loadRemoteDataToLocalhost(ossMeta);
            } catch (IOException e) {
                throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED);
            }
        }
        return localFileOperator.loadAsResource(bucket, name);
    }

    /**
     * Any leftover local file is removed quietly before a new one is created, so the download
     * writes into a fresh file rather than one holding stale bytes.
     */
    private void loadRemoteDataToLocalhost(ObjectStorageMeta ossMeta) throws IOException {
        String bucketName = ossMeta.getBucket();
        String objectName = ossMeta.getName();
        localFileOperator.deleteQuietly(bucketName, objectName);
        File localFile = localFileOperator.getOrCreateLocalFile(ossMeta.getBucket(), ossMeta.getName());
        ObjectStorageBucket bucket = objectBucketService.getBucket(bucketName, FILE_SERVER_TYPE);
        awsObjectOperator.loadObjectToLocalFile(bucket, objectName, localFile);
    }

}
