package com.yixia.camera.util;

/**
 * Stand-in for StringUtils of the Yixia camera library (not served by a registry).
 */
public class StringUtils {
    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
