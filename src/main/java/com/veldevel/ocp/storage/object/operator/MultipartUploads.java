package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.TimeoutException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Sends the parts of a local file's multipart upload on an uploader pool and waits for all of them.
 */
final class MultipartUploads {

    private MultipartUploads() {
    }

    /**
     * Splits the file into parts of partSize bytes (an empty file makes one empty part), uploads each
     * with uploadPart(partNumber, content) on the pool and returns the results in part order. A part's
     * failure is rethrown; parts not done within timeoutMillis give FILE_OPERATE_TIMEOUT.
     */
    static <T> List<T> uploadParts(ThreadPoolTaskExecutor uploader, File localFile, long totalSize, long partSize,
            BiFunction<Integer, byte[], T> uploadPart, long timeoutMillis, String bucket, String name) {
        List<Future<T>> futures = new ArrayList<>();
        for (long offset = 0; offset == 0 || offset < totalSize; offset += partSize) {
            int partNumber = (int) (offset / partSize) + 1;
            long partOffset = offset;
            futures.add(uploader.submit(() -> uploadPart.apply(partNumber,
                    readPart(localFile, partOffset, Math.min(partSize, totalSize - partOffset)))));
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<T> results = new ArrayList<>();
        try {
            for (Future<T> future : futures) {
                results.add(future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
            }
        } catch (java.util.concurrent.TimeoutException e) {
            futures.forEach(future -> future.cancel(true));
            throw new TimeoutException(ErrorCodes.FILE_OPERATE_TIMEOUT, bucket, name);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new OcpException(e.getCause(), HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Upload part fail", e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Current thread interrupted.");
        }
        return results;
    }

    /**
     * Runs the abort of a failed upload; an abort that fails too is added to the upload's failure.
     */
    static void abort(RuntimeException failure, Runnable abort) {
        try {
            abort.run();
        } catch (RuntimeException e) {
            failure.addSuppressed(e);
        }
    }

    private static byte[] readPart(File localFile, long offset, long length) throws IOException {
        byte[] content = new byte[(int) length];
        try (RandomAccessFile file = new RandomAccessFile(localFile, "r")) {
            file.seek(offset);
            file.readFully(content);
        }
        return content;
    }

}
