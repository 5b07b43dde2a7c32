/*
 * Lists the platform's error codes, each with an English message that format turns into an
 * exception message by appending the arguments.
 */
package com.veldevel.ocp.core.i18n;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum ErrorCodes {

    COMMON_ILLEGAL_ARGUMENT("Illegal argument"),
    COMMON_UNEXPECTED("Unexpected error"),
    COMMON_UNAUTHENTICATED("No user is signed in"),
    FILE_BUCKET_NOT_FOUND("Bucket not found"),
    FILE_BUCKET_ILLEGAL("Illegal bucket"),
    FILE_META_NOT_FOUND("Object not found"),
    FILE_ALREADY_EXISTS("Object already exists"),
    FILE_IS_UPLOADING("Object is being uploaded"),
    FILE_OPERATE_TIMEOUT("Object operation timed out");

    private final String message;

    /**
     * The message followed by the arguments, e.g. "Object not found: bucket, a.txt".
     */
    public String format(Object... args) {
        // Null or no arguments give the bare message, with no trailing colon.
        if (args == null || args.length == 0) {
            return message;
        }
        // Each argument goes through String.valueOf, so a null element prints as null; e.g.
        // FILE_BUCKET_ILLEGAL with ("b", 3) gives "Illegal bucket: b, 3".
        return message + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }

}
