/*
 * String helpers: the platform line separator, read once at class load, and a null-or-zero-length
 * test.
 */
package com.helper.util;

public final class StringUtils {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * 判断字串是否为空
     *
     * @param str: 字符串
     * @return 为null或空串时返回true
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only text such as " " is not empty here.
        if (str == null || str.equals(""))
            return true;
        return false;
    }
}
