package com.quararex.sdw.woa.util;

public final class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Also true for the text "null", which stored values may hold.
     */
    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s.trim());
    }
}
