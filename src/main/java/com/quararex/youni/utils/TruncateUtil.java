/*
 * Caps text at 15 characters plus an ellipsis, so a 20-character string becomes its first 15
 * characters followed by three dots.
 */
package com.quararex.youni.utils;

/**
 * 对某些较长的字符串做截断处理
 */
public final class TruncateUtil {
    private static final int TRUNCATE_LENGTH = 15;
    private static final String TRUNCATE_ELLIPSIS = "...";

    public static String truncateWithEllipsis(String text, int columnIndex) {
        if (text != null && text.length() > TRUNCATE_LENGTH) {
            return text.substring(0, TRUNCATE_LENGTH) + TRUNCATE_ELLIPSIS;
        } else {
            return text;
        }
    }
}
