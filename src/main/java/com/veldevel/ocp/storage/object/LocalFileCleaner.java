/*
 * Deletes files under a configured local directory tree in two passes. The first pass removes
 * every file last modified before the retention window. The second runs only if the remaining
 * files still add up to at least the size limit, and removes the oldest files until the total
 * falls below it. Both passes list the directory recursively again, so the size pass counts only
 * what the age pass left behind. The three limits are fixed and validated at construction.
 */
package com.veldevel.ocp.storage.object;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LocalFileCleaner {

    /**
     * Retention window in days; at the default of 30, the cutoff is now minus 2,592,000,000 ms.
     */
    private final int maxRetentionDays;
    /**
     * Byte ceiling for the summed length of all listed files; the default 10737418240 is 10 ×
     * 1024³, that is 10 GiB.
     */
    private final long maxFileSize;
    private final String localFileDir;

    public LocalFileCleaner(
            @Value("${ocp.file.local.retention.days:30}")
            int maxRetentionDays,

            @Value("${ocp.file.local.file.size:10737418240}")
            long maxFileSize,

            @Value("${ocp.file.local.dir:#{systemProperties['user.home'].concat('/data/files')}}")
            String localFileDir) {
        // A zero retention would put the cutoff at the present moment, and a zero size would make
        // every total reach it, so both must be positive; the directory must also be non-blank, or
        // bean creation fails.
        Validate.isTrue(maxRetentionDays > 0);
        Validate.isTrue(maxFileSize > 0);
        Validate.isTrue(StringUtils.isNotBlank(localFileDir));

        this.maxRetentionDays = maxRetentionDays;
        this.maxFileSize = maxFileSize;
        this.localFileDir = localFileDir;
    }

    public void clean() {
        log.info("Start clean local files.");
        // Order matters: age-based deletion runs first, so the size pass measures only the files
        // that survived it.
        cleanByRetentionDays();
        cleanByMaxFileSize();
    }

    private void cleanByRetentionDays() {
        // Both filters accept everything, so files in all subdirectories are returned; directories
        // themselves are not listed and are never deleted here.
        Collection<File> fileList = FileUtils.listFiles(new File(localFileDir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        if (fileList.size() == 0) {
            log.info("Clean by retention days, empty list.");
            return;
        }
        long cleanStartMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxRetentionDays);

        for (File file : fileList) {
            long lastModified = file.lastModified();
            log.info("Check file modified time, name={}, modified={}", file.getName(), lastModified);
            try {
                // The comparison is strict, so a file modified exactly at the cutoff is kept; each
                // file has its own try, so one failure is logged and the loop goes on.
                if (file.lastModified() < cleanStartMillis) {
                    long fileLength = file.length();
                    // File.delete returns false rather than throwing when removal fails; that
                    // result is only logged.
                    boolean delete = file.delete();
                    log.info("Delete retention file, name={}, length={}, result={}", file.getName(), fileLength, delete);
                }
            } catch (Throwable throwable) {
                log.warn("Clean file by retention days failed. name={}, exception={}", file.getName(), throwable);
            }
        }
    }

    private void cleanByMaxFileSize() {
        Collection<File> fileList = FileUtils.listFiles(new File(localFileDir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        if (fileList.isEmpty()) {
            log.info("Clean by max file size, empty list.");
            return;
        }
        // Sums the length of every listed file into one byte total.
        long totalBytes = fileList.stream().map(File::length).reduce(Long::sum).orElse(-1L);
        log.info("Clean by max file size, currentTotalBytes={}, maxFileBytes={} skipped.", totalBytes, maxFileSize);
        if (totalBytes < maxFileSize) {
            return;
        }

        // Sorts oldest first by modification time, so the least recently modified files are
        // removed first.
        List<File> files = fileList.stream().sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        for (File file : files) {
            log.info("Check total size, name={}, currentTotalSize={}.", file.getName(), totalBytes);
            // With a 10 GiB limit and a 12 GiB total, deleting a 1 GiB oldest file leaves 11 GiB,
            // still at or above the limit, so a 2 GiB next file is also deleted, leaving 9 GiB,
            // and the next iteration breaks.
            if (totalBytes >= maxFileSize) {
                try {
                    long fileLength = file.length();
                    boolean delete = file.delete();
                    // Subtracts the length read before deletion, because File.length reports 0
                    // once the file is gone.
                    totalBytes -= fileLength;
                    log.info("Delete oldest file, name={}, totalBytes={}, result={}", file.getName(), totalBytes, delete);
                } catch (Throwable throwable) {
                    log.warn("Clean file by max file size failed. name={}, exception={}", file.getName(), throwable);
                }
            } else {
                log.info("Current total bytes less than max bytes, currentTotalBytes={}, clean task over", totalBytes);
                break;
            }
        }
    }

}
