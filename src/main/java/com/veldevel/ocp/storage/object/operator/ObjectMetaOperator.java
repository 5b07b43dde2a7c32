/*
 * Keeps the object_meta rows that follow a stored object through its upload. A save begins with
 * initSaving, which inserts a row in INIT and returns it. Its id is then handed to finishSaving,
 * finishSavingExternal or markFailed to record the outcome, and to the sha setters to fill in
 * digests later. Lookups go by bucket, name and type or by id, the list queries return rows in id
 * order, and deletes take one id or a list of ids. Statuses are stored as the enum constant names.
 */
package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectUploadStatus;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

/**
 * Object meta rows in the metadb table object_meta, one row per bucket, name and type.
 */
@Component
@RequiredArgsConstructor
public class ObjectMetaOperator {

    /**
     * Maps columns onto ObjectStorageMeta properties by name, with underscores converted to camel
     * case.
     */
    private static final RowMapper<ObjectStorageMeta> ROW_MAPPER = new BeanPropertyRowMapper<>(ObjectStorageMeta.class);

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Inserts the row in status INIT and returns it with its id and creation time.
     */
    public ObjectStorageMeta initSaving(String bucket, Long creatorId, String name, long totalSize, long blockSize,
            String type) {
        // Receives the generated key of the insert; naming only the "id" column keeps getKey from
        // seeing several generated columns, which it would reject.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The digest columns are left out here and filled once the content has been written,
        // through finishSaving, finishSavingExternal or the sha setters.
        jdbcTemplate.update("INSERT INTO object_meta (bucket, name, type, creator_id, total_size, block_size, status)"
                + " VALUES (:bucket, :name, :type, :creatorId, :totalSize, :blockSize, :status)",
                new MapSqlParameterSource("bucket", bucket).addValue("name", name).addValue("type", type)
                        .addValue("creatorId", creatorId).addValue("totalSize", totalSize)
                        .addValue("blockSize", blockSize).addValue("status", ObjectUploadStatus.INIT.name()),
                keyHolder, new String[] {"id"});
        // The row is read back so the returned meta carries the values the database filled in; a
        // row that can't be reread ends in NoSuchElementException from orElseThrow.
        return getObjectMetaByObjectId(keyHolder.getKey().longValue()).orElseThrow();
    }

    public void finishSaving(Long id, String sha256) {
        // Status and digest change in one statement, so a FINISHED row never lacks the sha256
        // given here; an unknown id updates nothing and raises no error.
        jdbcTemplate.update("UPDATE object_meta SET status = :status, sha256 = :sha256 WHERE id = :id",
                Map.of("status", ObjectUploadStatus.FINISHED.name(), "sha256", sha256, "id", id));
    }

    public void finishSavingExternal(Long id, String sha1, String sha256) {
        // MapSqlParameterSource accepts null values, which Map.of rejects with
        // NullPointerException, so a null sha1 or sha256 is written as NULL here.
        jdbcTemplate.update("UPDATE object_meta SET status = :status, sha1 = :sha1, sha256 = :sha256 WHERE id = :id",
                new MapSqlParameterSource("status", ObjectUploadStatus.FINISHED.name()).addValue("sha1", sha1)
                        .addValue("sha256", sha256).addValue("id", id));
    }

    public void markFailed(Long id) {
        // Only the status changes; sizes and any digests already written stay as they were.
        jdbcTemplate.update("UPDATE object_meta SET status = :status WHERE id = :id",
                Map.of("status", ObjectUploadStatus.FAILED.name(), "id", id));
    }

    public ObjectStorageMeta getObjectMeta(String bucket, String name, String type) {
        // The message arguments are bucket and name; the type is not part of the error text.
        return getObjectMetaNonException(bucket, name, type).orElseThrow(() -> ExceptionUtils.newException(
                IllegalArgumentException.class, ErrorCodes.FILE_META_NOT_FOUND, bucket, name));
    }

    public Optional<ObjectStorageMeta> getObjectMetaNonException(String bucket, String name, String type) {
        // MapSqlParameterSource allows null arguments; in SQL a column compared with NULL by =
        // matches nothing, so a null argument yields an empty Optional.
        return jdbcTemplate.query("SELECT * FROM object_meta WHERE bucket = :bucket AND name = :name AND type = :type",
                new MapSqlParameterSource("bucket", bucket).addValue("name", name).addValue("type", type), ROW_MAPPER)
                .stream().findFirst();
    }

    public Optional<ObjectStorageMeta> getObjectMetaByObjectId(Long id) {
        // initSaving relies on this lookup to return the row it has just inserted.
        return jdbcTemplate.query("SELECT * FROM object_meta WHERE id = :id", Map.of("id", id), ROW_MAPPER)
                .stream().findFirst();
    }

    /**
     * The rows of the bucket and type whose name contains nameLike.
     */
    public List<ObjectStorageMeta> listByBucketAndNameLike(String bucket, String nameLike, String type) {
        // The % on both sides makes a substring match, e.g. nameLike "a-" finds "a-1.txt" and
        // "xa-2"; an empty nameLike returns every row of the bucket and type, and any % or _ in it
        // act as wildcards.
        return jdbcTemplate.query("SELECT * FROM object_meta WHERE bucket = :bucket AND type = :type"
                + " AND name LIKE :nameLike ORDER BY id",
                Map.of("bucket", bucket, "type", type, "nameLike", "%" + nameLike + "%"), ROW_MAPPER);
    }

    public List<ObjectStorageMeta> listByObjectIdIn(List<Long> ids) {
        // The named-parameter template expands the list into one placeholder per element, e.g.
        // three ids become IN (?, ?, ?).
        return jdbcTemplate.query("SELECT * FROM object_meta WHERE id IN (:ids) ORDER BY id", Map.of("ids", ids),
                ROW_MAPPER);
    }

    public void deleteByObjectId(Long id) {
        jdbcTemplate.update("DELETE FROM object_meta WHERE id = :id", Map.of("id", id));
    }

    public void deleteByObjectIdIn(List<Long> ids) {
        // Ids with no row are ignored; the list is expanded as in listByObjectIdIn.
        jdbcTemplate.update("DELETE FROM object_meta WHERE id IN (:ids)", Map.of("ids", ids));
    }

    public void updateSha256(Long id, String sha256) {
        // Writes only this digest and leaves the status and the other digest as they were.
        jdbcTemplate.update("UPDATE object_meta SET sha256 = :sha256 WHERE id = :id", Map.of("sha256", sha256, "id", id));
    }

    public void updateSha1(Long id, String sha1) {
        // Like updateSha256, only the sha1 column changes.
        jdbcTemplate.update("UPDATE object_meta SET sha1 = :sha1 WHERE id = :id", Map.of("sha1", sha1, "id", id));
    }

}
