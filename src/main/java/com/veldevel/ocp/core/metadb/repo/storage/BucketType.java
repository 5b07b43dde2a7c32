/*
 * Names the storage backends a bucket may use, each with the string kept in the metadb, and maps
 * configured or requested strings onto them.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum BucketType {

    LOCAL("LOCAL"),
    OSS("OSS"),
    S3("S3"),
    EXTERNAL("EXTERNAL");

    /**
     * The type as stored in the metadb.
     */
    private final String value;

    /**
     * Case-insensitive, so a property of "oss" gives OSS.
     */
    public static BucketType fromValue(String value) {
        // No match, including a null value since equalsIgnoreCase is false for null, throws
        // COMMON_ILLEGAL_ARGUMENT with "bucketType" and the value, as HTTP 400.
        return Arrays.stream(values()).filter(type -> type.value.equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                        ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "bucketType", value));
    }

    /**
     * Never throws: null or any string other than EXTERNAL, in any case, gives false.
     */
    public static boolean isExternal(String value) {
        return EXTERNAL.value.equalsIgnoreCase(value);
    }

}
