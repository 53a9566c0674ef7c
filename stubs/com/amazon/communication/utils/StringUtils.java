// Stand-in for com.amazon.communication.utils.StringUtils of the communication library (not served).
package com.amazon.communication.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
