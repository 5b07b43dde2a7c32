/*
 * Ties HTTP 401 to an error code; the message is the code's text with the arguments appended by
 * ErrorCodes.format.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

public class AuthenticationException extends OcpException {

    public AuthenticationException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.UNAUTHORIZED, errorCode, args);
    }

}
