/*
 * Ties HTTP 400 to an error code; wherever it is imported, its simple name shadows
 * java.lang.IllegalArgumentException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.BAD_REQUEST, errorCode, args);
    }

}
