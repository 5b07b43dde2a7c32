/*
 * Checks LocalFileCleaner's two passes over a directory tree: first the files past the age limit
 * are deleted, then the oldest remaining ones, until the total falls below the size limit.
 */
package com.veldevel.ocp.storage.object;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileCleanerTest {

    @TempDir
    Path dir;

    @Test
    void cleanDeletesExpiredFilesThenTheOldestUntilBelowTheSizeLimit() throws IOException {
        // Only this 10-byte file is older than the 30-day limit; the other three total 200 + 400 +
        // 400 = 1000 bytes.
        File expired = file("b/expired.bin", 10, 31);
        // Kept in subdirectory a while the newest sits at the root, so the cleaner has to walk
        // nested directories and compare ages across them.
        File oldest = file("a/oldest.bin", 200, 3);
        File older = file("a/older.bin", 400, 2);
        File newest = file("newest.bin", 400, 1);

        // After the age pass 1000 bytes are left, equal to the limit, so the oldest goes too.
        new LocalFileCleaner(30, 1000, dir.toString()).clean();

        assertThat(expired).doesNotExist();
        assertThat(oldest).doesNotExist();
        assertThat(older).exists();
        assertThat(newest).exists();
    }

    private File file(String name, int size, int ageDays) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        File file = Files.write(path, new byte[size]).toFile();
        // The modification time is moved back by ageDays, and the cleaner judges a file's age by
        // it.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
        return file;
    }

}
