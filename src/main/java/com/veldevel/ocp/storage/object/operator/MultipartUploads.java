package com.veldevel.ocp.storage.object.operator;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.TimeoutException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Sends the parts of a multipart upload on an uploader pool and waits for all of them.
 */
final class MultipartUploads {

    private MultipartUploads() {
    }

    /**
     * Uploads parts 1..partCount with uploadPart and returns their results in part order. A part's
     * failure is rethrown; parts not done within timeoutMillis give FILE_OPERATE_TIMEOUT.
     */
    static <T> List<T> uploadParts(ThreadPoolTaskExecutor uploader, long partCount, IntFunction<T> uploadPart,
            long timeoutMillis, String bucket, String name) {
        List<Future<T>> futures = new ArrayList<>();
        for (int partNumber = 1; partNumber <= partCount; partNumber++) {
            int number = partNumber;
            futures.add(uploader.submit(() -> uploadPart.apply(number)));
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

}
