/*
 * Ties HTTP 408 to an error code; code that also uses java.util.concurrent.TimeoutException must
 * name one of them in full.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

public class TimeoutException extends OcpException {

    public TimeoutException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.REQUEST_TIMEOUT, errorCode, args);
    }

}
