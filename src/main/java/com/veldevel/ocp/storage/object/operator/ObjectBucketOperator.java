/*
 * Reads and writes the bucket rows of object_bucket with named-parameter SQL, mapping each row
 * onto ObjectStorageBucket. Create and update both write the request's fields and then read the
 * row back by type and name. The caller therefore gets the row as stored, with columns the
 * database fills, and a row that can't be found afterwards raises FILE_BUCKET_NOT_FOUND. Listing
 * pages through the rows in id order with LIMIT and OFFSET plus a separate count, and deletion
 * goes by name alone.
 */
package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Buckets in the metadb table object_bucket, one row per name and type.
 */
@Component
@RequiredArgsConstructor
public class ObjectBucketOperator {

    /**
     * BeanPropertyRowMapper matches columns to bean properties by name with
     * underscore-to-camel-case conversion, so download_url_prefix fills downloadUrlPrefix; it
     * holds no per-query state, so one shared instance serves every query.
     */
    private static final RowMapper<ObjectStorageBucket> ROW_MAPPER =
            new BeanPropertyRowMapper<>(ObjectStorageBucket.class);

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public ObjectStorageBucket createBucket(CreateBucketRequest request) {
        // Each :param is read from the request getter of the same name; id and any other unlisted
        // column get their database defaults.
        jdbcTemplate.update("INSERT INTO object_bucket (name, type, download_url_prefix, endpoint, region,"
                + " access_key_id, access_key_secret) VALUES (:name, :type, :downloadUrlPrefix, :endpoint, :region,"
                + " :accessKeyId, :accessKeySecret)", new BeanPropertySqlParameterSource(request));
        return getExistingBucket(request);
    }

    /**
     * Name and type form the WHERE key, so this method can't rename a bucket or change its type;
     * when no row matches, nothing is written and the read-back throws FILE_BUCKET_NOT_FOUND.
     */
    public ObjectStorageBucket updateBucket(CreateBucketRequest request) {
        jdbcTemplate.update("UPDATE object_bucket SET download_url_prefix = :downloadUrlPrefix, endpoint = :endpoint,"
                + " region = :region, access_key_id = :accessKeyId, access_key_secret = :accessKeySecret"
                + " WHERE name = :name AND type = :type", new BeanPropertySqlParameterSource(request));
        return getExistingBucket(request);
    }

    public Optional<ObjectStorageBucket> getBucketByTypeAndName(String type, String name) {
        // query plus findFirst turns an empty result into an empty Optional instead of the
        // exception queryForObject would raise; with one row per name and type there is at most
        // one match.
        return jdbcTemplate.query("SELECT * FROM object_bucket WHERE type = :type AND name = :name",
                Map.of("type", type, "name", name), ROW_MAPPER).stream().findFirst();
    }

    public Page<ObjectStorageBucket> listBucket(Pageable pageable) {
        // Pageable computes the offset as page number times page size, e.g. page 2 of size 20
        // gives OFFSET 40; ordering by id keeps pages from overlapping between requests.
        List<ObjectStorageBucket> buckets = jdbcTemplate.query(
                "SELECT * FROM object_bucket ORDER BY id LIMIT :limit OFFSET :offset",
                Map.of("limit", pageable.getPageSize(), "offset", pageable.getOffset()), ROW_MAPPER);
        // The total comes from a separate statement, so a row added or removed between the two
        // queries can make it differ from what the pages show.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM object_bucket", Map.of(), Long.class);
        return new PageImpl<>(buckets, pageable, total);
    }

    public void deleteBucketByName(String name) {
        // Only the name is matched, so every bucket with this name is deleted, whatever its type.
        jdbcTemplate.update("DELETE FROM object_bucket WHERE name = :name", Map.of("name", name));
    }

    private ObjectStorageBucket getExistingBucket(CreateBucketRequest request) {
        // The bucket name is passed as the message argument of FILE_BUCKET_NOT_FOUND.
        return getBucketByTypeAndName(request.getType(), request.getName())
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                        ErrorCodes.FILE_BUCKET_NOT_FOUND, request.getName()));
    }

}
