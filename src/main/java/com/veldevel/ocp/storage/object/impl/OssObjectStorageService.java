/*
 * Stores objects in an OSS bucket and keeps object meta rows and a local file copy in step with
 * each stored object. Uploads go through doPutObject, which holds a per-bucket-and-name lock, runs
 * prePutObjectCheck, writes the stream to a local file, uploads it in parts, and only then creates
 * and finishes the meta row. Reads go through loadObjectAsResource, which takes the same lock and
 * downloads the object into the local cache file when no local copy is present. Deletes remove the
 * remote object first and the meta rows after it.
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
import com.veldevel.ocp.storage.object.operator.LocalFileOperator;
import com.veldevel.ocp.storage.object.operator.ObjectMetaOperator;
import com.veldevel.ocp.storage.object.operator.OssObjectOperator;
import com.veldevel.ocp.storage.object.util.ObjectStorageExecutor;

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

/**
 * @Description: oss object storage service impl.
 */
@Slf4j
@Service("ossObjectStorageService")
public class OssObjectStorageService extends AbstractObjectStorageService {
    /**
     * Passed to getOperateLock as the lock's time-to-live, next to tryLockTimeoutMillisSeconds as
     * the wait limit.
     */
    private static final int LOCK_TIME_TO_LIVE = 30;
    private static final String FILE_SERVER_TYPE = "OSS";

    /**
     * The default of 3600000 ms is one hour of validity for each presigned download URL.
     */
    @Value("${ocp.file.oss.download-url.authorize.expire-milliseconds:3600000}")
    private long downloadUrlExpireTimeMillis;
    @Value("${ocp.file.try-lock-timeout-milliseconds:20000}")
    private long tryLockTimeoutMillisSeconds;
    /**
     * The default of 1048576 bytes is used as the part size for uploadPart and is also stored in
     * the meta row by initSaving; for example, a 2621440-byte file spans three blocks of this
     * size.
     */
    @Value("${ocp.file.oss-block-split-size:#{1024*1024}}")
    private long blockSplitSize = 1024 * 1024;

    private final ObjectMetaOperator objectMetaOperator;
    private final OssObjectOperator ossObjectOperator;
    private final ObjectBucketServiceImpl objectBucketService;
    private final LocalFileOperator localFileOperator;
    private final ObjectStorageExecutor objectStorageExecutor;

    /**
     * The executor is built here from max-concurrent-count (default 16) and the lock wait timeout
     * (default 20000 ms), so only putExternalObject runs under it.
     */
    public OssObjectStorageService(@Value("${ocp.file.max-concurrent-count:16}") int maxConcurrentCount,
            @Value("${ocp.file.try-lock-timeout-milliseconds:20000}") long tryLockTimeoutMillisSeconds,
            ObjectMetaOperator objectMetaOperator,
            OssObjectOperator ossObjectOperator,
            ObjectBucketServiceImpl objectBucketService,
            LocalFileOperator localFileOperator,
            AuthenticationFacade authenticationFacade,
            LockManager lockManager) {
        super(objectMetaOperator, authenticationFacade, lockManager);
        this.objectStorageExecutor = new ObjectStorageExecutor(maxConcurrentCount, tryLockTimeoutMillisSeconds);
        this.objectMetaOperator = objectMetaOperator;
        this.ossObjectOperator = ossObjectOperator;
        this.objectBucketService = objectBucketService;
        this.localFileOperator = localFileOperator;
    }

    @Override
    public ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file) {
        // A blank name falls back to the client's original file name.
        String fileName = StringUtils.isNotBlank(name) ? name : file.getOriginalFilename();
        try (InputStream inputStream = file.getInputStream()) {
            // The stream is opened before the executor call and closed by try-with-resources after
            // doPutObject returns; an IOException from opening or closing becomes a 500
            // OcpException.
            return objectStorageExecutor.concurrentSafeExecute(
                    () -> this.doPutObject(getCurrentUserId(), bucketName, fileName, file.getSize(), inputStream));
        } catch (IOException e) {
            log.info("Unexpected exception.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Save object fail", e.getMessage());
        }
    }

    @Override
    public ObjectStorageMeta putInnerObject(String bucketName, String name, long size, InputStream in) {
        // Uses the fixed creator id 200L in place of the current user, and calls doPutObject
        // directly without the concurrency executor.
        return this.doPutObject(200L, bucketName, name, size, in);
    }

    /*
     * 上传单个文件接口，单请求可能比较大，但oss一次最大分块特别小 1M 上传到oss的时候会出现多分块情况
     */
    @Override
    public ObjectStorageMeta putObject(long creatorId, String bucket, File file) {
        // file.length() is passed as the total size, so the file is not expected to change while
        // it is read.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return this.doPutObject(creatorId, bucket, file.getName(), file.length(), fileInputStream);
        } catch (IOException e) {
            log.warn("Read file fail.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Read file fail", e.getMessage());
        }
    }

    /*
     * Writes the content to a local file first, uploads that file to oss in parts, then records the object meta
     * together with the sha256 computed from the local file.
     */
    private ObjectStorageMeta doPutObject(long creatorId, String bucket, String name, long totalSize,
            InputStream inputStream) {
        // The lock is taken before the check, so two puts of the same bucket and name cannot both
        // pass prePutObjectCheck.
        Lock lock = this.getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds,
                LOCK_TIME_TO_LIVE);
        // The check runs outside the main try block, so it must release the lock itself before
        // rethrowing; the finally below covers only the steps after it.
        try {
            this.prePutObjectCheck(bucket, name);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
        ObjectStorageMeta ossMeta = null;
        try {
            // writeContent returns the sha256 of the content on the left and the written local
            // file on the right; that file is the source for the part upload.
            Pair<String, File> localFileInfo = localFileOperator.writeContent(bucket, name, totalSize, inputStream);
            String sha256 = localFileInfo.getLeft();
            File localFile = localFileInfo.getRight();

            // oss upload
            ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
            // The upload finishes before any meta row exists, so a failure here leaves ossMeta
            // null and only the remote object and the local copy are cleaned up.
            ossObjectOperator.uploadPart(bucketMeta, name, localFile, totalSize, blockSplitSize);

            // initSaving creates the row and finishSaving completes it with the hash; the hash is
            // also set on the returned object so the caller sees it without reloading.
            ossMeta = objectMetaOperator.initSaving(bucket, creatorId, name, totalSize, blockSplitSize, FILE_SERVER_TYPE);
            objectMetaOperator.finishSaving(ossMeta.getId(), sha256);
            ossMeta.setSha256(sha256);
            log.info("Init saving object, creatorId={}, bucket={}, name={}, objectId={}", creatorId, bucket, name,
                    ossMeta.getId());
        } catch (TimeoutException e) {
            // A timeout before initSaving leaves ossMeta null, so no row is marked FAILED. The
            // timeout is rethrown.
            if (ossMeta != null) {
                objectMetaOperator.markFailed(ossMeta.getId());
            }
            throw e;
        } catch (Exception e) {
            log.info("Unexpected exception when saving.", e);
            // This removes the row created by initSaving, then the uploaded OSS object and the
            // local copy by name. The original exception is rethrown.
            if (ossMeta != null && ossMeta.getId() != null) {
                objectMetaOperator.deleteByObjectId(ossMeta.getId());
            }
            try {
                ossObjectOperator.deleteObject(objectBucketService.getBucket(bucket, FILE_SERVER_TYPE), name);
            } catch (RuntimeException deleteException) {
                e.addSuppressed(deleteException);
            }
            localFileOperator.deleteQuietly(bucket, name);
            throw e;
        } finally {
            lock.unlock();
        }
        return ossMeta;
    }


    @Override
    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, File file) {
        // existsObject also counts rows in INIT status, so an unfinished record is deleted here
        // before the new upload.
        if (this.existsObject(bucket, file.getName())) {
            this.deleteObject(bucket, file.getName());
        }
        return this.putObject(creatorId, bucket, file);
    }

    @Override
    public boolean existsObject(String bucket, String name) {
        // Calls the base lookup directly, without the INIT filter that this class's
        // getObjectMetaNonException applies.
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
        // Rows still in INIT status are hidden, so callers of this method, prePutObjectCheck
        // included, treat them as absent.
        return super.getObjectMetaNonException(bucket, name, FILE_SERVER_TYPE)
                .filter(objectStorageMeta -> objectStorageMeta.getStatus() != ObjectUploadStatus.INIT);
    }

    @Override
    @Transactional
    public void deleteObject(String bucket, String name) {
        // Uses the unfiltered lookup, so an object in INIT status can also be deleted here.
        ObjectStorageMeta ossMeta = this.getObjectMeta(bucket, name);
        Long objectId = ossMeta.getId();
        log.info("Delete object, bucket={}, name={}, objectId={}", bucket, name, objectId);

        // The remote object is deleted before the meta row and the local copy.
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        ossObjectOperator.deleteObject(bucketMeta, name);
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
        // A missing id or an id with no meta row returns quietly instead of failing.
        Optional<ObjectStorageMeta> objectMetaOpt = objectMetaOperator.getObjectMetaByObjectId(objectId);

        if (!objectMetaOpt.isPresent()) {
            return;
        }

        ObjectStorageMeta objectMeta = objectMetaOpt.get();
        // Unlike deleteObject, only the remote object and the meta row are deleted here; the local
        // copy is not touched.
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(objectMeta.getBucket(), FILE_SERVER_TYPE);
        ossObjectOperator.deleteObject(bucketMeta, objectMeta.getName());
        objectMetaOperator.deleteByObjectId(objectId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteByIds(List<Long> objectIds) {
        if (objectIds == null || objectIds.isEmpty()) {
            return;
        }
        log.info("Batch delete object, objectIds={}", objectIds);
        // Ids that have no meta row produce no remote deletion and are still passed to
        // deleteByObjectIdIn below.
        List<ObjectStorageMeta> objectStorageMetas = objectMetaOperator.listByObjectIdIn(objectIds);
        // Each bucket's names are deleted from that bucket.
        objectStorageMetas.stream().collect(Collectors.groupingBy(ObjectStorageMeta::getBucket,
            Collectors.mapping(ObjectStorageMeta::getName, Collectors.toList())))
            .forEach((bucket, objectNames) -> ossObjectOperator.batchDeleteObjects(
                objectBucketService.getBucket(bucket, FILE_SERVER_TYPE), objectNames));
        // The rows are deleted only after every bucket's remote deletion has returned, so a
        // failing remote call throws before any row is removed here.
        objectMetaOperator.deleteByObjectIdIn(objectIds);
    }

    @Override
    public String getDownloadUrl(String bucket, String name) {
        ObjectStorageBucket bucketMeta = objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        // Looking up the bucket first means an unknown bucket fails before any URL is signed.
        return ossObjectOperator.getPresignedDownloadUrl(bucketMeta, name, downloadUrlExpireTimeMillis);
    }

    @Override
    public Resource loadObjectAsResource(String bucket, String name) {
        // Shares the per-name lock with doPutObject, so a load cannot run while a put of the same
        // bucket and name is writing the local file.
        Lock lock = this.getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds,
                LOCK_TIME_TO_LIVE);
        try {
            ObjectStorageMeta ossMeta = this.getObjectMeta(bucket, name);
            log.info("Load object data, bucket={}, name={}, objectId={}", bucket, name, ossMeta.getId());
            return this.loadResourceFromLocalhost(ossMeta);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 根据bucket和name前置检查 1.oss 上传先检查bucket是否生效 2.不幂等，若已经上传完成，不能再次上传该文件 3.上传失败的记录先删除 4.上传过程中则抛出冲突异常
     */
    private void prePutObjectCheck(String bucket, String name) {
        // 根据参数bucket、name判断要操作的数据是否存在，不存在会抛出异常
        objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);
        // Because this override filters out INIT rows, a record in INIT counts as absent, and the
        // conflict at the end is reached only for a status that is neither FINISHED, FAILED nor
        // INIT.
        Optional<ObjectStorageMeta> objectStorageMeta = this.getObjectMetaNonException(bucket, name);
        if (!objectStorageMeta.isPresent()) {
            return;
        }
        if (objectStorageMeta.get().getStatus() == ObjectUploadStatus.FINISHED) {
            // Passes false as the condition with FILE_ALREADY_EXISTS, so a finished object is
            // never replaced by a second put; the return that follows ends the check either way.
            ExceptionUtils.illegalArgs(false, ErrorCodes.FILE_ALREADY_EXISTS, bucket, name);
            return;
        }
        if (objectStorageMeta.get().getStatus() == ObjectUploadStatus.FAILED) {
            // 数据库删除失败的上传记录
            objectMetaOperator.deleteByObjectId(objectStorageMeta.get().getId());
            return;
        }
        throw new ConflictException(ErrorCodes.FILE_IS_UPLOADING, bucket, name);
    }

    /**
     * download oss to local path
     */
    private Resource loadResourceFromLocalhost(ObjectStorageMeta ossMeta) {
        String bucket = ossMeta.getBucket();
        String name = ossMeta.getName();
        // The local copy serves as a cache: the remote download happens only when
        // isLocalFileAbsent reports no usable copy for this meta.
        if (localFileOperator.isLocalFileAbsent(ossMeta)) {
            try {
                this.loadRemoteDataToLocalhost(ossMeta);
            } catch (IOException e) {
                // An IOException during the download becomes a 500 OcpException with
                // COMMON_UNEXPECTED.
                throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED);
            }
        }
        return localFileOperator.loadAsResource(bucket, name);
    }

    /**
     * Load the object from oss into the local cache file.
     */
    private void loadRemoteDataToLocalhost(ObjectStorageMeta ossMeta) throws IOException {
        String bucketName = ossMeta.getBucket();
        String objectName = ossMeta.getName();
        // delete any stale local copy
        localFileOperator.deleteQuietly(bucketName, objectName);
        // It will create the file naturally.
        File localFile = localFileOperator.getOrCreateLocalFile(ossMeta.getBucket(), ossMeta.getName());
        ObjectStorageBucket bucket = objectBucketService.getBucket(bucketName, FILE_SERVER_TYPE);
        // The object is written into the file just created, so a partial earlier download cannot
        // mix with the new content.
        ossObjectOperator.loadObjectToLocalFile(bucket, objectName, localFile);
    }
}
