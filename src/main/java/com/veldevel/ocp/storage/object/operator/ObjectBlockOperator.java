package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.object.util.ObjectBlockIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Object content as blocks in the metadb table object_block, numbered in file order.
 */
@Component
@RequiredArgsConstructor
public class ObjectBlockOperator {

    /**
     * An INIT object with no block written for this long is taken as a failed upload.
     */
    private static final long UPLOADING_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Splits the file into blocks of meta.blockSize bytes; the last one may be shorter.
     */
    public void saveObjectBlock(ObjectStorageMeta meta, File localFile) {
        byte[] buffer = new byte[(int) meta.getBlockSize()];
        try (InputStream in = new FileInputStream(localFile)) {
            int blockIndex = 0;
            for (int read = IOUtils.read(in, buffer); read > 0; read = IOUtils.read(in, buffer)) {
                jdbcTemplate.update("INSERT INTO object_block (object_id, block_index, content)"
                        + " VALUES (:objectId, :blockIndex, :content)", Map.of("objectId", meta.getId(),
                                "blockIndex", blockIndex++, "content", Arrays.copyOf(buffer, read)));
            }
        } catch (IOException e) {
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Save object block fail", e.getMessage());
        }
    }

    /**
     * Reads the blocks in their stored order, one at a time.
     */
    public ObjectBlockIterator getBlockIterator(Long objectId) {
        return new ObjectBlockIterator(jdbcTemplate.queryForList(
                "SELECT id FROM object_block WHERE object_id = :objectId ORDER BY block_index",
                Map.of("objectId", objectId), Long.class).iterator(),
                id -> jdbcTemplate.queryForObject("SELECT content FROM object_block WHERE id = :id",
                        Map.of("id", id), byte[].class));
    }

    public void deleteByObjectId(Long objectId) {
        jdbcTemplate.update("DELETE FROM object_block WHERE object_id = :objectId", Map.of("objectId", objectId));
    }

    /**
     * True when the object is older than the uploading timeout and no block of it was written within it.
     */
    public boolean isUploadingFailed(Long objectId, Date createTime) {
        Date deadline = new Date(System.currentTimeMillis() - UPLOADING_TIMEOUT_MILLIS);
        Long recentBlocks = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM object_block"
                + " WHERE object_id = :objectId AND create_time > :deadline",
                Map.of("objectId", objectId, "deadline", deadline), Long.class);
        return createTime.before(deadline) && recentBlocks == 0;
    }

}
