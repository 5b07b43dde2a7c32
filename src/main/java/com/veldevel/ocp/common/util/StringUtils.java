/*
 * Forwards two emptiness checks to Apache Commons Lang; null fails both, and a string of only
 * spaces passes isNotEmpty but fails isNotBlank.
 */
package com.veldevel.ocp.common.util;

/**
 * String checks used across the platform.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }

}
