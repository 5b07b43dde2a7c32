/*
 * Stores named objects in buckets as local files, and also records their metadata and content
 * blocks through the meta and block operators so that a missing local file can be rebuilt from the
 * stored blocks. Each local upload goes through doPutObject, which holds a per-name lock only
 * while it checks the bucket and any existing record and creates the initial metadata, then writes
 * the file, saves blocks and finishes the record outside the lock. A failed upload has its block
 * and metadata rows removed. Reads rebuild an absent local file from blocks under the same
 * per-name lock. External objects get only a metadata record with caller-supplied hashes.
 */
package com.veldevel.ocp.storage.object.impl;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.LocalObjectStorageService;
import com.veldevel.ocp.storage.object.ObjectBucketServiceImpl;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.object.operator.LocalFileOperator;
import com.veldevel.ocp.storage.object.operator.ObjectBlockOperator;
import com.veldevel.ocp.storage.object.operator.ObjectMetaOperator;
import com.veldevel.ocp.storage.object.util.ObjectBlockIterator;
import com.veldevel.ocp.storage.object.util.ObjectStorageExecutor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service("localObjectStorageService")
public class LocalObjectStorageServiceImpl extends AbstractObjectStorageService implements LocalObjectStorageService {

    /**
     * Passed as the time-to-live argument of every getOperateLock call here, next to the try-lock
     * timeout.
     */
    private static final int LOCK_TIME_TO_LIVE = 60;
    /**
     * Storage type used for every metadata lookup, lock key and bucket lookup in this class,
     * except the external-bucket paths that pass BucketType.EXTERNAL.
     */
    private static final String FILE_SERVER_TYPE = "LOCAL";

    /**
     * Allows only word characters, hyphens and dots, and at least one of them: "report-1.csv"
     * matches, while "a/b.txt" and "" do not.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^[\\w-.]+$");

    /**
     * Passed to initSaving for every local upload, defaulting to 1024*1024 = 1048576; external
     * saves pass 0 instead.
     */
    @Value("${ocp.file.default-block-split-size:#{1024*1024}}")
    private long blockSplitSize = 1024 * 1024;

    /**
     * The same timeout bounds waits in the executor and in getOperateLock.
     */
    long tryLockTimeoutMillisSeconds;
    private final TransactionTemplate transactionTemplate;
    private final ObjectStorageExecutor objectStorageExecutor;
    private final ObjectMetaOperator objectMetaOperator;
    private final ObjectBlockOperator objectBlockOperator;
    private final ObjectBucketServiceImpl objectBucketService;
    private final LocalFileOperator localFileOperator;

    public LocalObjectStorageServiceImpl(
            @Value("${ocp.file.max-concurrent-count:16}") int maxConcurrentCount,
            @Value("${ocp.file.try-lock-timeout-milliseconds:20000}") long tryLockTimeoutMillisSeconds,
            ObjectBlockOperator objectBlockOperator,
            LocalFileOperator localFileOperator,
            ObjectBucketServiceImpl objectBucketService,
            PlatformTransactionManager transactionManager,
            ObjectMetaOperator objectMetaOperator,
            AuthenticationFacade authenticationFacade,
            LockManager lockManager) {
        super(objectMetaOperator, authenticationFacade, lockManager);
        Validate.notNull(transactionManager, "The 'transactionManager' argument must not be null.");
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.tryLockTimeoutMillisSeconds = tryLockTimeoutMillisSeconds;
        // Every upload and load path here except putInnerObject runs its work through this
        // executor, which is built from the configured concurrency count and the shared timeout.
        this.objectStorageExecutor = new ObjectStorageExecutor(maxConcurrentCount, tryLockTimeoutMillisSeconds);
        this.objectMetaOperator = objectMetaOperator;
        this.objectBlockOperator = objectBlockOperator;
        this.objectBucketService = objectBucketService;
        this.localFileOperator = localFileOperator;
    }

    @Override
    public ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file) {
        // A blank name falls back to the multipart file's original name, so that name is what gets
        // validated and stored.
        String fileName = StringUtils.isNotBlank(name) ? name : file.getOriginalFilename();
        // A name that is null, fails FILE_NAME_PATTERN or is rejected by validatePath for this
        // bucket ends the request before any stream is opened.
        ExceptionUtils.require(this.validateFile(bucketName, fileName), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "fileName");
        // The stream is closed by try-with-resources after the executor returns; an IOException
        // from opening it, from the executor or from closing it becomes a 500 OcpException.
        try (InputStream inputStream = file.getInputStream()) {
            return objectStorageExecutor.concurrentSafeExecute(
                    () -> doPutObject(getCurrentUserId(), bucketName, fileName, file.getSize(), inputStream));
        } catch (IOException e) {
            log.info("Unexpected exception.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Save object fail", e.getMessage());
        }
    }

    @Override
    public ObjectStorageMeta putInnerObject(String bucketName, String name, long size, InputStream in) {
        // Runs doPutObject directly on the caller's thread with the fixed creator id 200 instead
        // of the current user.
        return doPutObject(200, bucketName, name, size, in);
    }

    @Override
    public ObjectStorageMeta putObject(long creatorId, String bucket, File file) {
        // file.length() is read as the total size, and file.getName() as the object name, with no
        // FILE_NAME_PATTERN check on this path.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return objectStorageExecutor.concurrentSafeExecute(
                    () -> doPutObject(creatorId, bucket, file.getName(), file.length(), fileInputStream));
        } catch (IOException e) {
            log.warn("Read file fail.", e);
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Read file fail", e.getMessage());
        }
    }

    public ObjectStorageMeta putExternalObject(String bucketName, String fileName, long size, String sha1,
            String sha256) {
        // The bucket is looked up with the external bucket type, and its stored type is then
        // checked again, so a bucket that is not external gets FILE_BUCKET_ILLEGAL.
        ObjectStorageBucket bucket = objectBucketService.getBucket(bucketName, BucketType.EXTERNAL.getValue());
        if (!BucketType.isExternal(bucket.getType())) {
            throw new OcpException(HttpStatus.BAD_REQUEST, ErrorCodes.FILE_BUCKET_ILLEGAL,
                    "not a external bucket");
        }
        Long creatorId = getCurrentUserId();
        // No content is written: a metadata record is created with block size 0 and then finished
        // directly with the given hashes.
        ObjectStorageMeta ret = objectMetaOperator.initSaving(bucketName, creatorId, fileName, size, 0,
                BucketType.EXTERNAL.getValue());
        objectMetaOperator.finishSavingExternal(ret.getId(), sha1, sha256);
        // ret was built before finishSavingExternal, so the hashes are copied onto it by hand to
        // match the saved record.
        ret.setSha1(sha1);
        ret.setSha256(sha256);
        return ret;
    }

    public ObjectStorageMeta putObject(long creatorId, String bucket, String fileName, long size,
            ByteArrayInputStream byteArrayInputStream) throws IOException {
        return objectStorageExecutor.concurrentSafeExecute(
                () -> doPutObject(creatorId, bucket, fileName, size, byteArrayInputStream));
    }

    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, String fileName, long size,
            ByteArrayInputStream byteArrayInputStream) throws IOException {
        // Removes any existing object of this name first, so the following put does not meet it in
        // prePutObjectCheck; these two steps are not under one lock.
        if (existsObject(bucket, fileName)) {
            deleteObject(bucket, fileName);
        }
        return objectStorageExecutor.concurrentSafeExecute(
                () -> doPutObject(creatorId, bucket, fileName, size, byteArrayInputStream));
    }

    @Override
    public boolean existsObject(String bucket, String name) {
        // Uses the parent's lookup, which, unlike this class's getObjectMetaNonException, does not
        // drop records still in INIT status.
        return super.getObjectMetaNonException(bucket, name, FILE_SERVER_TYPE).isPresent();
    }

    @Override
    public ObjectStorageMeta getObjectMeta(String bucketName, String fileName) {
        return super.getObjectMeta(bucketName, fileName, FILE_SERVER_TYPE);
    }

    @Override
    public Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name) {
        // Hides records whose upload has not finished, so callers see only objects past INIT.
        return super.getObjectMetaNonException(bucket, name, FILE_SERVER_TYPE).filter(
                objectStorageMeta -> objectStorageMeta.getStatus() != ObjectUploadStatus.INIT);
    }

    @Override
    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucket, File file) {
        if (existsObject(bucket, file.getName())) {
            deleteObject(bucket, file.getName());
        }
        return putObject(creatorId, bucket, file);
    }

    @Override
    public List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucket, String nameLike) {
        return super.listAllByBucketAndNameLike(bucket, nameLike, FILE_SERVER_TYPE);
    }

    @Override
    public void deleteObject(String bucket, String name) {
        // An absent object is left to getObjectMeta to report, unlike deleteById, which returns
        // quietly.
        ObjectStorageMeta ossMeta = getObjectMeta(bucket, name);
        Long objectId = ossMeta.getId();
        log.info("Delete object, bucket={}, name={}, objectId={}", bucket, name, objectId);
        // Block and metadata rows are removed in one transaction so neither outlives the other;
        // the local file is deleted only after that transaction completes.
        transactionTemplate.executeWithoutResult(t -> {
            objectBlockOperator.deleteByObjectId(objectId);
            objectMetaOperator.deleteByObjectId(objectId);
        });
        localFileOperator.deleteQuietly(bucket, name);
    }

    @Override
    public void deleteById(Long objectId) {
        // Null ids and ids with no metadata are ignored, so repeated deletes of the same id are
        // harmless.
        if (objectId == null) {
            return;
        }
        Optional<ObjectStorageMeta> objectMetaOpt = getObjectMeta(objectId);
        if (!objectMetaOpt.isPresent()) {
            return;
        }
        ObjectStorageMeta meta = objectMetaOpt.get();
        log.info("Delete object object, objectId={}", objectId);
        transactionTemplate.executeWithoutResult(t -> {
            objectBlockOperator.deleteByObjectId(objectId);
            objectMetaOperator.deleteByObjectId(objectId);
        });
        // The bucket and name for the local file come from the metadata read before the rows were
        // deleted.
        localFileOperator.deleteQuietly(meta.getBucket(), meta.getName());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteByIds(List<Long> objectIds) {
        if (objectIds == null || objectIds.isEmpty()) {
            return;
        }
        log.info("Batch delete object, objectIds={}", objectIds);
        // Blocks are deleted per id, while metadata goes in a single deleteByObjectIdIn call.
        objectIds.forEach(objectBlockOperator::deleteByObjectId);
        objectMetaOperator.deleteByObjectIdIn(objectIds);
    }

    @Override
    public String getDownloadUrl(String bucketName, String name) {
        // Default URL is this service's own API path, so bucket "images" and name "a.png" give
        // "/api/v2/object-storage/images/a.png".
        String urlPrefix = "/api/v2/object-storage/" + bucketName + "/";
        // Only the bucket literally named "external" may swap in its configured download prefix,
        // and only when that prefix is non-empty.
        if ("external".equals(bucketName)) {
            ObjectStorageBucket bucket = objectBucketService.getBucket(bucketName, FILE_SERVER_TYPE);
            String externalUrlPrefix = bucket.getDownloadUrlPrefix();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(externalUrlPrefix)) {
                urlPrefix = externalUrlPrefix;
            }
        }
        return urlPrefix + name;
    }

    @Override
    public Resource loadObjectAsResource(String bucket, String name) {
        // Metadata is read before entering the executor, so a missing object is reported without
        // using a concurrency slot.
        ObjectStorageMeta ossMeta = getObjectMeta(bucket, name);
        log.info("Load object data, bucket={}, name={}, objectId={}", bucket, name, ossMeta.getId());
        return objectStorageExecutor.concurrentSafeExecute(() -> {
            try {
                return loadResourceFromLocalhost(ossMeta);
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so an IOException from rebuilding
                // or loading the file is wrapped as a 500 OcpException.
                throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED);
            }
        });
    }

    private boolean validateFile(String bucket, String fileName) {
        if (fileName == null) {
            return false;
        }
        // Both checks must pass; the path check goes to the local file operator for this bucket
        // and name.
        boolean nameValidated = FILE_NAME_PATTERN.matcher(fileName).matches();
        boolean pathValidated = localFileOperator.validatePath(bucket, fileName);
        return nameValidated && pathValidated;
    }

    private ObjectStorageMeta doPutObject(long creatorId, String bucket, String name, long totalSize,
            InputStream inputStream) {
        // The lock covers only the existence check and metadata creation, so two uploads of one
        // name cannot both create a record, while the slow content write runs unlocked.
        Lock lock = getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds, LOCK_TIME_TO_LIVE);
        ObjectStorageMeta ossMeta;
        try {
            prePutObjectCheck(bucket, name);
            // The new record is what marks this name as taken once the lock is released.
            ossMeta = objectMetaOperator.initSaving(bucket, creatorId, name, totalSize, blockSplitSize, FILE_SERVER_TYPE);
            log.info("Init saving object, creatorId={}, bucket={}, name={}, objectId={}", creatorId, bucket, name,
                    ossMeta.getId());
        } finally {
            lock.unlock();
        }

        Long objectId = ossMeta.getId();
        try {
            // writeContent returns the SHA-256 of the written content together with the local
            // file, and that file is then saved as blocks.
            Pair<String, File> localFileInfo = localFileOperator.writeContent(bucket, name, totalSize, inputStream);
            String sha256 = localFileInfo.getLeft();
            File localFile = localFileInfo.getRight();
            objectBlockOperator.saveObjectBlock(ossMeta, localFile);
            // The record is finished only after the blocks are saved, so a finished record has its
            // blocks stored.
            objectMetaOperator.finishSaving(ossMeta.getId(), sha256);
            log.info("Finish saving object, objectId={}, name={}", ossMeta.getId(), name);

            ossMeta.setSha256(sha256);
            return ossMeta;
        } catch (Exception e) {
            log.info("Unexpected exception when saving.", e);
            // A record without an id has no rows to clean, so only the exception is rethrown.
            if (objectId != null) {
                cleanFailedRecord(objectId);
            }
            throw e;
        }
    }

    private void prePutObjectCheck(String bucket, String name) {
        // Called only for its lookup of the bucket under the local type; its result is not used.
        objectBucketService.getBucket(bucket, FILE_SERVER_TYPE);

        // This lookup goes through this class's override, which filters out INIT records.
        Optional<ObjectStorageMeta> objectStorageMeta = getObjectMetaNonException(bucket, name);
        if (!objectStorageMeta.isPresent()) {
            return;
        }
        // A record past INIT means the name is taken, reported as FILE_ALREADY_EXISTS through
        // illegalArgs with a false condition.
        if (objectStorageMeta.get().getStatus() != ObjectUploadStatus.INIT) {
            ExceptionUtils.illegalArgs(false, ErrorCodes.FILE_ALREADY_EXISTS, bucket, name);
            return;
        }
        // An INIT record that isUploadingFailed judges failed from its id and create time is
        // cleared so the name can be reused; any other INIT record means an upload is still
        // running.
        if (objectBlockOperator.isUploadingFailed(objectStorageMeta.get().getId(),
                objectStorageMeta.get().getCreateTime())) {
            cleanFailedRecord(objectStorageMeta.get().getId());
            return;
        }
        throw new ConflictException(ErrorCodes.FILE_IS_UPLOADING, bucket, name);
    }

    private void cleanFailedRecord(Long objectId) {
        log.info("Clean failed upload record, objectId={}", objectId);
        // Same paired block and metadata delete as the delete methods, but the local file is not
        // touched.
        transactionTemplate.executeWithoutResult(t -> {
            objectBlockOperator.deleteByObjectId(objectId);
            objectMetaOperator.deleteByObjectId(objectId);
        });
    }

    private Resource loadResourceFromLocalhost(ObjectStorageMeta ossMeta) throws IOException {
        String bucket = ossMeta.getBucket();
        String name = ossMeta.getName();
        // Double-checked: the cheap unlocked test skips locking when the file exists, and the test
        // is repeated under the lock so only one caller rebuilds the file while the others find it
        // present.
        if (localFileOperator.isLocalFileAbsent(ossMeta)) {
            Lock lock = getOperateLock(bucket, name, FILE_SERVER_TYPE, tryLockTimeoutMillisSeconds, LOCK_TIME_TO_LIVE);
            try {
                if (localFileOperator.isLocalFileAbsent(ossMeta)) {
                    loadDbDataToLocalhost(ossMeta);
                }
            } finally {
                lock.unlock();
            }
        }
        return localFileOperator.loadAsResource(bucket, name);
    }

    public void backfillSha256IfAbsent(ObjectStorageMeta ossMeta) {
        // Returns early when the hash is already set or there is no local file to hash; this
        // method does not restore the file from blocks.
        if (StringUtils.isNotBlank(ossMeta.getSha256()) || localFileOperator.isLocalFileAbsent(ossMeta)) {
            return;
        }
        Optional<String> sha256 = localFileOperator.calFileSha256(ossMeta);
        if (!sha256.isPresent()) {
            return;
        }
        try {
            // Writes the SHA-256 file first, then the database, then the in-memory object; an
            // IOException is only logged, and if the file write fails the database is not updated.
            localFileOperator.writeSha256File(ossMeta.getBucket(), ossMeta.getName(), sha256.get());
            objectMetaOperator.updateSha256(ossMeta.getId(), sha256.get());
            ossMeta.setSha256(sha256.get());
            log.info("Backfilled sha256 for objectId={}, name={}", ossMeta.getId(), ossMeta.getName());
        } catch (IOException e) {
            log.warn("Failed to backfill sha256 for objectId={}", ossMeta.getId(), e);
        }
    }

    public void backfillSha1IfAbsent(ObjectStorageMeta ossMeta) {
        if (StringUtils.isNotBlank(ossMeta.getSha1())) {
            return;
        }
        // Unlike the SHA-256 backfill, an absent local file is first rebuilt from stored blocks,
        // and a failed rebuild ends the backfill with a warning.
        if (localFileOperator.isLocalFileAbsent(ossMeta)) {
            try {
                loadDbDataToLocalhost(ossMeta);
            } catch (Exception e) {
                log.warn("Failed to restore local file before sha1 backfill, objectId={}", ossMeta.getId(), e);
                return;
            }
        }
        Optional<String> sha1 = localFileOperator.calFileSha1(ossMeta);
        if (!sha1.isPresent()) {
            return;
        }
        try {
            // Same order as the SHA-256 backfill: SHA-1 file, database, then the in-memory object;
            // an IOException is logged, not thrown.
            localFileOperator.writeSha1File(ossMeta.getBucket(), ossMeta.getName(), sha1.get());
            objectMetaOperator.updateSha1(ossMeta.getId(), sha1.get());
            ossMeta.setSha1(sha1.get());
            log.info("Backfilled sha1 for objectId={}, name={}", ossMeta.getId(), ossMeta.getName());
        } catch (IOException e) {
            log.warn("Failed to backfill sha1 for objectId={}", ossMeta.getId(), e);
        }
    }

    private void loadDbDataToLocalhost(ObjectStorageMeta ossMeta) throws IOException {
        // Any existing local file is removed first so the rebuilt file holds only block data.
        localFileOperator.deleteQuietly(ossMeta.getBucket(), ossMeta.getName());
        long objectId = ossMeta.getId();
        ObjectBlockIterator iterator = objectBlockOperator.getBlockIterator(objectId);
        File localFile = localFileOperator.getOrCreateLocalFile(ossMeta.getBucket(), ossMeta.getName());
        try (FileOutputStream fileOutputStream = new FileOutputStream(localFile)) {
            // Blocks are appended in the order the iterator yields them, so their order decides
            // the rebuilt file's byte order.
            while (iterator.hasNext()) {
                fileOutputStream.write(iterator.next());
            }
        }
        // write the sha1 file for the restored content
        Optional<String> sha1 = localFileOperator.calFileSha1(ossMeta);
        // No SHA-1 file is written when no hash can be computed, and the SHA-256 file is not
        // rewritten here.
        if (sha1.isPresent()) {
            localFileOperator.writeSha1File(ossMeta.getBucket(), ossMeta.getName(), sha1.get());
        }
    }
}
