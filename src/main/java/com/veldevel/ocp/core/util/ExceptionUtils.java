/*
 * Helpers that create or throw OcpException subclasses for argument and consistency checks.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.http.HttpStatus;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Builds, without throwing, an exception whose class has an (ErrorCodes, Object...) constructor.
     */
    public static <T extends OcpException> T newException(Class<T> type, ErrorCodes errorCode, Object... args) {
        try {
            // Needs a public constructor taking exactly (ErrorCodes, Object[]), as the four
            // subclasses here declare; if it is absent or throws, an HTTP 500 COMMON_UNEXPECTED
            // naming the class is thrown instead.
            return type.getConstructor(ErrorCodes.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new OcpException(e, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED, type.getName());
        }
    }

    /**
     * The expression states what must hold; when it is false, HTTP 400 is thrown with the code and
     * arguments.
     */
    public static void illegalArgs(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * Same check as illegalArgs, named so it reads as a precondition.
     */
    public static void require(boolean expression, ErrorCodes errorCode, Object... args) {
        illegalArgs(expression, errorCode, args);
    }

    /**
     * The message goes before the arguments, so unExpected(false, "x", 1) gives "Unexpected error:
     * x, 1" with HTTP 500.
     */
    public static void unExpected(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new OcpException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED,
                    ArrayUtils.addFirst(args, message));
        }
    }

}
