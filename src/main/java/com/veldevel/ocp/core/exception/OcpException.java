package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Base of the platform's unchecked exceptions: an HTTP status, an error code and its arguments.
 */
@Getter
public class OcpException extends RuntimeException {

    private final HttpStatus httpStatus;
    private final ErrorCodes errorCode;

    public OcpException(Throwable cause, HttpStatus httpStatus, ErrorCodes errorCode, Object... args) {
        super(errorCode.format(args), cause);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public OcpException(HttpStatus httpStatus, ErrorCodes errorCode, Object... args) {
        this(null, httpStatus, errorCode, args);
    }

}
