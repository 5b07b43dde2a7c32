/*
 * Keeps object content as plain files under a configurable root, one folder per bucket, along with
 * their SHA-1 and SHA-256 digests. writeContent hashes while it writes, the calFile methods hash
 * an existing file, and the write methods keep digests in sidecar files. Paths use the name as
 * given, so only validatePath keeps a name inside its bucket folder.
 */
package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOFunction;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * The local file cache: one file per object at {local dir}/{bucket}/{name}, with sidecar files
 * {name}.sha1 and {name}.sha256 beside it.
 */
@Slf4j
@Component
public class LocalFileOperator {

    /**
     * Root of the cache; unless ocp.file.local.dir is set, it is the user's home plus /data/files.
     */
    private final File localFileDir;

    public LocalFileOperator(
            @Value("${ocp.file.local.dir:#{systemProperties['user.home'].concat('/data/files')}}")
            String localFileDir) {
        this.localFileDir = new File(localFileDir);
    }

    /**
     * Writes up to size bytes of the stream to the local file and returns their sha256 with the file.
     */
    public Pair<String, File> writeContent(String bucket, String name, long size, InputStream in) {
        // The digest covers exactly the bytes written, as DigestOutputStream updates it on each
        // write.
        MessageDigest digest = DigestUtils.getSha256Digest();
        try {
            // Creates missing parent folders and an empty file first, so FileOutputStream can open
            // it.
            File file = getOrCreateLocalFile(bucket, name);
            try (OutputStream out = new DigestOutputStream(new FileOutputStream(file), digest)) {
                // Copies at most size bytes; a shorter stream gives a shorter file without error,
                // earlier content is truncated, and the input stream is left open.
                IOUtils.copyLarge(in, out, 0, size);
            }
            // Read after the stream closes, so every byte is counted; the result is 64 lowercase
            // hex characters.
            return Pair.of(Hex.encodeHexString(digest.digest()), file);
        } catch (IOException e) {
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Write local file fail", e.getMessage());
        }
    }

    public File getOrCreateLocalFile(String bucket, String name) throws IOException {
        File file = getLocalFile(bucket, name);
        // On an existing file, touch only updates its modified time.
        FileUtils.touch(file);
        return file;
    }

    public boolean isLocalFileAbsent(ObjectStorageMeta meta) {
        // A path that is a folder also counts as absent.
        return !getLocalFile(meta.getBucket(), meta.getName()).isFile();
    }

    public Resource loadAsResource(String bucket, String name) {
        // Built even for a missing file; exists() then reports false and reading fails.
        return new FileSystemResource(getLocalFile(bucket, name));
    }

    /**
     * Deletes the file and its sidecar files, ignoring any failure.
     */
    public void deleteQuietly(String bucket, String name) {
        // Runs for all three paths even if the object file is gone, so stale sidecars are removed
        // too.
        for (String fileName : new String[] {name, name + ".sha1", name + ".sha256"}) {
            FileUtils.deleteQuietly(getLocalFile(bucket, fileName));
        }
    }

    /**
     * True when the name points to a file inside the bucket's folder, e.g. not "..".
     */
    public boolean validatePath(String bucket, String name) {
        Path bucketDir = new File(localFileDir, bucket).toPath().normalize();
        // Normalizing removes . and .. before comparing: for bucket b, ../c/x leaves b and fails
        // while a/../x stays and passes; the element-wise startsWith also rejects a sibling folder
        // such as bc.
        Path path = bucketDir.resolve(name).normalize();
        // Equality is excluded so "." cannot name the bucket folder itself.
        return path.startsWith(bucketDir) && !path.equals(bucketDir);
    }

    public Optional<String> calFileSha1(ObjectStorageMeta meta) {
        return calFileDigest(meta, DigestUtils::sha1Hex);
    }

    public Optional<String> calFileSha256(ObjectStorageMeta meta) {
        return calFileDigest(meta, DigestUtils::sha256Hex);
    }

    /**
     * Overwrites any existing sidecar with just the hex text, with no newline.
     */
    public void writeSha1File(String bucket, String name, String sha1) throws IOException {
        FileUtils.writeStringToFile(getLocalFile(bucket, name + ".sha1"), sha1, StandardCharsets.UTF_8);
    }

    public void writeSha256File(String bucket, String name, String sha256) throws IOException {
        FileUtils.writeStringToFile(getLocalFile(bucket, name + ".sha256"), sha256, StandardCharsets.UTF_8);
    }

    private File getLocalFile(String bucket, String name) {
        return new File(new File(localFileDir, bucket), name);
    }

    /**
     * A missing file and a read failure are both logged with the cause and give Optional.empty()
     * instead of an exception.
     */
    private Optional<String> calFileDigest(ObjectStorageMeta meta, IOFunction<InputStream, String> digest) {
        try (InputStream in = new FileInputStream(getLocalFile(meta.getBucket(), meta.getName()))) {
            return Optional.of(digest.apply(in));
        } catch (IOException e) {
            log.warn("Calculate file digest fail, bucket={}, name={}", meta.getBucket(), meta.getName(), e);
            return Optional.empty();
        }
    }

}
