/*
 * Limits how many storage operations run at once with a semaphore of maxConcurrentCount permits.
 */
package com.veldevel.ocp.storage.object.util;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.TimeoutException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;

/**
 * Runs work in the caller's thread, at most maxConcurrentCount at once; a caller waits for a slot
 * at most timeoutMillis, then gets FILE_OPERATE_TIMEOUT.
 */
public class ObjectStorageExecutor {

    private final Semaphore semaphore;
    private final long timeoutMillis;

    public ObjectStorageExecutor(int maxConcurrentCount, long timeoutMillis) {
        this.semaphore = new Semaphore(maxConcurrentCount);
        this.timeoutMillis = timeoutMillis;
    }

    public <T> T concurrentSafeExecute(Supplier<T> supplier) {
        try {
            // Waits up to timeoutMillis for a permit, e.g. with 2 permits both held a third caller
            // gets the timeout unless one is released in time.
            if (!semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException(ErrorCodes.FILE_OPERATE_TIMEOUT, "concurrent execute");
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for code
            // further up the stack.
            Thread.currentThread().interrupt();
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    "Current thread interrupted.");
        }
        // This block is entered only after a permit was acquired, so the finally frees exactly
        // that permit, also when the supplier throws.
        try {
            return supplier.get();
        } finally {
            semaphore.release();
        }
    }

}
