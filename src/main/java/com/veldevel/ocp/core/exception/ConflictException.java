/*
 * Ties HTTP 409 to an error code, with the message built from the code's text and the arguments.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

public class ConflictException extends OcpException {

    public ConflictException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.CONFLICT, errorCode, args);
    }

}
