/*
 * Reads the signed-in user's id from Spring Security's context for the current thread, turning a
 * missing or unauthenticated login into HTTP 401.
 */
package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.exception.AuthenticationException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationFacade {

    /**
     * The signed-in user's id, the name of the current authentication.
     */
    public Long currentUserId() throws AuthenticationException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            throw new AuthenticationException(ErrorCodes.COMMON_UNAUTHENTICATED);
        }
        // The authentication name must be a decimal number; any other name throws
        // NumberFormatException instead of AuthenticationException.
        return Long.valueOf(authentication.getName());
    }

}
