/*
 * Parses a string into an Integer, returning null instead of throwing for null or for text that is
 * not a decimal int within range.
 */
package com.quararex.qp.util.check;

import android.annotation.SuppressLint;

/**
 * 安全转型
 *
 */
@SuppressLint({"UseValueOf", "SimpleDateFormat"})
public final class SafeParser {


    public static Integer parseOrNull(String value) {
        if (value != null) {
            try {
                return new Integer(value);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
