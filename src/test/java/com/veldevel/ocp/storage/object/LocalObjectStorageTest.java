/*
 * Tests the object storage services against LOCAL and EXTERNAL buckets in a full Spring Boot
 * context built from ObjectStorageExample. ObjectStorageTestBase supplies the services,
 * jdbcTemplate and helpers such as bucketRequest, newFile, localFile, randomBytes and assertError.
 * Tests start with a user already signed in, as the cleared-context case shows. Most calls go
 * through objectStorageServiceProxy, which adds checks such as the name whitelist and
 * authentication. A few calls go to localObjectStorageService directly, to reach it without them.
 */
package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.event.BuiltInConfChangedEvent;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;
import com.veldevel.ocp.example.ObjectStorageExample;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * A 1024-byte block size makes block counts easy to work out, e.g. 5000 bytes give 5 blocks; ".."
 * is whitelisted to show that being listed doesn't let a name out of the bucket.
 * RecordApplicationEvents lets a test receive the ApplicationEvents of its run.
 */
@SpringBootTest(classes = ObjectStorageExample.class, properties = {
    "ocp.file.local.dir=target/test-files/local",
    "ocp.file.default-block-split-size=1024",
    "ocp.file.upload.file-name-whitelist=report.txt, .., sub/report.txt"})
@RecordApplicationEvents
class LocalObjectStorageTest extends ObjectStorageTestBase {

    // Injected to call the service without passing through the proxy.
    @Autowired
    LocalObjectStorageService localObjectStorageService;

    @Test
    void putExternalObjectTakesWhitelistedNamesThatStayInTheBucket() {
        objectBucketService.createBucket(bucketRequest("upload", "LOCAL"));
        MockMultipartFile file = new MockMultipartFile("file", "original.txt", "text/plain", "hello".getBytes());

        // putExternalObject takes no creator argument, so creator id 7 comes from the signed-in
        // user.
        ObjectStorageMeta meta = objectStorageServiceProxy.putExternalObject("upload", "report.txt", file);
        assertThat(meta.getCreatorId()).isEqualTo(7L);
        assertThat(meta.getSha256()).isEqualTo(DigestUtils.sha256Hex("hello"));

        // A name that isn't on the whitelist is refused.
        assertError(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                () -> objectStorageServiceProxy.putExternalObject("upload", "other.txt", file));
        // ".." is on the whitelist but is still refused, since it would lead out of the bucket.
        assertError(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                () -> objectStorageServiceProxy.putExternalObject("upload", "..", file));
        // This name is on the whitelist too and is still refused.
        assertError(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                () -> objectStorageServiceProxy.putExternalObject("upload", "sub/report.txt", file));
        // Called without the proxy, a blank name falls back to the uploaded file's original name.
        assertThat(localObjectStorageService.putExternalObject("upload", " ", file).getName()).isEqualTo("original.txt");

        SecurityContextHolder.clearContext();
        // With the security context cleared, even a whitelisted name is refused as
        // unauthenticated.
        assertError(ErrorCodes.COMMON_UNAUTHENTICATED,
                () -> objectStorageServiceProxy.putExternalObject("upload", "report.txt", file));
    }

    @Test
    void putRpmChecksOnlyTheSuffix() {
        objectBucketService.createBucket(bucketRequest("rpm", "LOCAL"));
        MockMultipartFile file = new MockMultipartFile("file", "pkg", null, new byte[] {1, 2});

        // Only the given name counts; the upload's original name "pkg" plays no part in the check.
        assertThat(objectStorageServiceProxy.putRpm("rpm", "tool-1.0.rpm", file).getName()).isEqualTo("tool-1.0.rpm");
        // A .tar.gz name is accepted as well, and the stored size is the 2 bytes of content.
        assertThat(objectStorageServiceProxy.putRpm("rpm", "tool-1.0.tar.gz", file).getTotalSize()).isEqualTo(2);
        assertError(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, () -> objectStorageServiceProxy.putRpm("rpm", "report.txt", file));
    }

    @Test
    void putInnerObjectIsCreatedBy200() {
        objectBucketService.createBucket(bucketRequest("inner", "LOCAL"));

        // No creator argument is passed, yet the row records creator 200.
        objectStorageServiceProxy.putInnerObject("inner", "inner.bin", 3, new ByteArrayInputStream(new byte[] {1, 2, 3}));

        ObjectStorageMeta meta = objectStorageServiceProxy.getObjectMeta("inner", "inner.bin");
        assertThat(meta.getCreatorId()).isEqualTo(200L);
        assertThat(meta.getStatus()).isEqualTo(ObjectUploadStatus.FINISHED);
    }

    @Test
    void putObjectRefusesATakenNameOrAnUnknownBucketAndPutOrReplaceReplacesOrFailsOnAMissingFile() throws Exception {
        objectBucketService.createBucket(bucketRequest("disk", "LOCAL"));
        // 3000 bytes at 1024 per block give 3 blocks: 1024 + 1024 + 952.
        java.io.File file = newFile("disk.bin", randomBytes(3000));

        ObjectStorageMeta first = objectStorageServiceProxy.putObject(1L, "disk", file);
        // Storing the same name again fails instead of overwriting it.
        assertError(ErrorCodes.FILE_ALREADY_EXISTS, () -> objectStorageServiceProxy.putObject(1L, "disk", file));
        assertError(ErrorCodes.FILE_BUCKET_NOT_FOUND, () -> objectStorageServiceProxy.putObject(1L, "nowhere", file));

        Files.write(file.toPath(), randomBytes(100));
        ObjectStorageMeta replaced = objectStorageServiceProxy.putOrReplaceObject(1L, "disk", file);
        // Replacing inserts a new row with a new id instead of updating the old one.
        assertThat(replaced.getId()).isNotEqualTo(first.getId());
        assertThat(objectStorageServiceProxy.getObjectMeta("disk", "disk.bin").getTotalSize()).isEqualTo(100);

        Files.delete(file.toPath());
        // Once the source file is gone, the failure is reported as COMMON_UNEXPECTED, not as a
        // validation error.
        assertError(ErrorCodes.COMMON_UNEXPECTED, () -> objectStorageServiceProxy.putOrReplaceObject(1L, "disk", file));
    }

    @Test
    void loadObjectRestoresAMissingLocalCopyFromItsBlocks() throws Exception {
        objectBucketService.createBucket(bucketRequest("blocks", "LOCAL"));
        byte[] content = randomBytes(5000);
        ObjectStorageMeta meta = objectStorageServiceProxy.putObject(1L, "blocks", newFile("blocks.bin", content));
        // ceil(5000 / 1024) = 5 block rows, the last holding 5000 - 4 * 1024 = 904 bytes.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM object_block WHERE object_id = ?", Long.class,
                meta.getId())).isEqualTo(5);

        // Deleting the local copy forces loadObjectAsResource to rebuild it from the stored
        // blocks.
        Files.delete(localFile("blocks", "blocks.bin"));

        assertThat(objectStorageServiceProxy.loadObjectAsResource("blocks", "blocks.bin").getContentAsByteArray())
                .isEqualTo(content);
        // Rebuilding also writes a .sha1 file next to the copy, holding the hex SHA-1 of the
        // content.
        assertThat(localFile("blocks", "blocks.bin.sha1")).hasContent(DigestUtils.sha1Hex(content));
    }

    @Test
    void downloadUrlUsesTheApiPathOrTheExternalBucketsPrefix() {
        CreateBucketRequest external = bucketRequest("external", "LOCAL");
        external.setDownloadUrlPrefix("https://mirror.local/files/");
        objectBucketService.createBucket(external);

        // Bucket "pkg" was never created and still gets the API path
        // /api/v2/object-storage/{bucket}/{name}.
        assertThat(objectStorageServiceProxy.getDownloadUrl("pkg", "a.rpm")).isEqualTo("/api/v2/object-storage/pkg/a.rpm");
        // With a download URL prefix, the object name is appended to the prefix as it stands,
        // trailing slash included.
        assertThat(objectStorageServiceProxy.getDownloadUrl("external", "a.rpm")).isEqualTo("https://mirror.local/files/a.rpm");
    }

    @Test
    void lookUpAndDeleteObjects() throws Exception {
        objectBucketService.createBucket(bucketRequest("look", "LOCAL"));
        ObjectStorageMeta first = objectStorageServiceProxy.putObject(1L, "look", newFile("a-1.txt", new byte[] {1}));
        ObjectStorageMeta second = objectStorageServiceProxy.putObject(1L, "look", newFile("a-2.txt", new byte[] {2}));
        objectStorageServiceProxy.putObject(1L, "look", newFile("b.txt", new byte[] {3}));

        assertThat(objectStorageServiceProxy.existsObject("look", "b.txt")).isTrue();
        assertThat(objectStorageServiceProxy.getObjectMeta("look", "a-1.txt").getId()).isEqualTo(first.getId());
        assertThat(objectStorageServiceProxy.getObjectMetaNonException("look", "c.txt")).isEmpty();
        assertError(ErrorCodes.FILE_META_NOT_FOUND, () -> objectStorageServiceProxy.getObjectMeta("look", "c.txt"));
        // Substring match on the name, returned in id order; b.txt doesn't contain "a-".
        assertThat(objectStorageServiceProxy.listAllByBucketAndNameLike("look", "a-")).extracting(ObjectStorageMeta::getName)
                .containsExactly("a-1.txt", "a-2.txt");

        objectStorageServiceProxy.deleteObject("look", "b.txt");
        assertThat(objectStorageServiceProxy.existsObject("look", "b.txt")).isFalse();
        // Deleting the object also removes its file from the local bucket directory.
        assertThat(localFile("look", "b.txt")).doesNotExist();
        objectStorageServiceProxy.deleteById(first.getId());
        objectStorageServiceProxy.batchDeleteByIds(List.of(second.getId()));
        assertThat(objectStorageServiceProxy.listAllByBucketAndNameLike("look", "")).isEmpty();
        // Deleting by id also removes the object's rows from object_block.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM object_block WHERE object_id IN (?, ?)", Long.class,
                first.getId(), second.getId())).isZero();
    }

    @Test
    void getAllTypesListsTheThreeBackends() {
        assertThat(objectStorageServiceProxy.getAllTypes())
                .containsExactlyInAnyOrder(BucketType.LOCAL, BucketType.OSS, BucketType.S3);
    }

    @Test
    void externalObjectIsRecordedOnlyInAnExternalBucket() {
        objectBucketService.createBucket(bucketRequest("mirror", "EXTERNAL"));
        objectBucketService.createBucket(bucketRequest("plain", "LOCAL"));

        // Records a meta row from the given size and digests; no content is passed in.
        ObjectStorageMeta meta = localObjectStorageService.putExternalObject("mirror", "x.iso", 42, "s1", "s256");
        assertThat(jdbcTemplate.queryForMap("SELECT type, status, sha1, sha256 FROM object_meta WHERE id = ?", meta.getId()))
                .isEqualTo(Map.of("TYPE", "EXTERNAL", "STATUS", "FINISHED", "SHA1", "s1", "SHA256", "s256"));
        // A LOCAL bucket named here counts as not found for an external object.
        assertError(ErrorCodes.FILE_BUCKET_NOT_FOUND,
                () -> localObjectStorageService.putExternalObject("plain", "x.iso", 42, "s1", "s256"));
    }

    @Test
    void putAndReplaceFromBytes() throws Exception {
        objectBucketService.createBucket(bucketRequest("bytes", "LOCAL"));

        localObjectStorageService.putObject(1L, "bytes", "b.bin", 3, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertError(ErrorCodes.FILE_ALREADY_EXISTS, () -> localObjectStorageService.putObject(1L, "bytes", "b.bin", 1,
                new ByteArrayInputStream(new byte[] {4})));
        // Replacing with 2 bytes makes the read-back below return 9, 8 rather than 1, 2, 3.
        localObjectStorageService.putOrReplaceObject(1L, "bytes", "b.bin", 2, new ByteArrayInputStream(new byte[] {9, 8}));

        assertThat(objectStorageServiceProxy.loadObjectAsResource("bytes", "b.bin").getContentAsByteArray())
                .containsExactly(9, 8);
    }

    @Test
    void backfillsMissingShasIntoTheRowAndSidecarFiles() throws Exception {
        objectBucketService.createBucket(bucketRequest("sha", "LOCAL"));
        byte[] content = randomBytes(2000);
        ObjectStorageMeta meta = objectStorageServiceProxy.putObject(1L, "sha", newFile("sha.bin", content));
        // Both digests are cleared so the row looks like one stored without them.
        jdbcTemplate.update("UPDATE object_meta SET sha1 = NULL, sha256 = NULL WHERE id = ?", meta.getId());
        // Read again so stored carries the null digests the backfill methods look for.
        ObjectStorageMeta stored = objectStorageServiceProxy.getObjectMeta("sha", "sha.bin");

        localObjectStorageService.backfillSha256IfAbsent(stored);
        assertThat(localFile("sha", "sha.bin.sha256")).hasContent(DigestUtils.sha256Hex(content));
        // Deleting the local copy before the sha1 backfill shows that the backfill rebuilds the
        // file from its blocks to compute the digest.
        Files.delete(localFile("sha", "sha.bin"));
        localObjectStorageService.backfillSha1IfAbsent(stored);

        assertThat(jdbcTemplate.queryForMap("SELECT sha1, sha256 FROM object_meta WHERE id = ?", meta.getId()))
                .isEqualTo(Map.of("SHA1", DigestUtils.sha1Hex(content), "SHA256", DigestUtils.sha256Hex(content)));
        assertThat(localFile("sha", "sha.bin")).hasBinaryContent(content);
        assertThat(localFile("sha", "sha.bin.sha1")).hasContent(DigestUtils.sha1Hex(content));
    }

    @Test
    void bucketsAreCreatedListedAndDeletedButUpdatedOnlyForOss(@Autowired ApplicationEvents events) {
        CreateBucketRequest builtin = bucketRequest("conf", "LOCAL");
        // fileType BuiltIn makes creation publish a BuiltInConfChangedEvent; the data bucket below
        // publishes none, so exactly one event is expected.
        builtin.setFileType("BuiltIn");
        objectBucketService.createBucket(builtin);
        objectBucketService.createBucket(bucketRequest("data", "LOCAL"));

        // The event's source is the very request object passed to createBucket.
        assertThat(events.stream(BuiltInConfChangedEvent.class)).singleElement()
                .extracting(BuiltInConfChangedEvent::getSource).isSameAs(builtin);
        assertThat(objectBucketService.getBucket("conf", "LOCAL").getName()).isEqualTo("conf");
        assertError(ErrorCodes.FILE_BUCKET_NOT_FOUND, () -> objectBucketService.getBucket("conf", "S3"));
        // A page size of 1 limits the content to one bucket, although at least two exist.
        assertThat(objectBucketService.listBucket(PageRequest.of(0, 1)).getContent()).hasSize(1);
        assertThat(objectBucketService.listBucket(PageRequest.of(0, 100)).getContent())
                .extracting(bucket -> bucket.getName()).contains("conf", "data");
        // Updating a LOCAL bucket throws; per the test name, only OSS buckets can be updated.
        assertThrows(RuntimeException.class, () -> objectBucketService.updateBucket(builtin));

        objectBucketService.deleteBucket("conf");
        // After deleting by name, the bucket is no longer found for its type.
        assertError(ErrorCodes.FILE_BUCKET_NOT_FOUND, () -> objectBucketService.getBucket("conf", "LOCAL"));
    }

    @Test
    void operateLockExcludesOtherNodesUntilItsTimeToLive(@Autowired LockManager lockManager,
            @Autowired DataSource dataSource, @Autowired PlatformTransactionManager transactionManager)
            throws Exception {
        // This lock is never released, so the other node can only get it after its time to live
        // runs out.
        assertThat(lockManager.obtain("key", 1).tryLock()).isTrue();
        // A second LockManager on the same DataSource stands for another node sharing the
        // database.
        Lock otherNode = new LockManager(dataSource, transactionManager).obtain("key", 1);

        assertThat(otherNode.tryLock(100, TimeUnit.MILLISECONDS)).isFalse();
        // The 5-second wait outlasts the time to live of 1, so the other node gets the lock here.
        assertThat(otherNode.tryLock(5, TimeUnit.SECONDS)).isTrue();
        otherNode.unlock();
    }

}
