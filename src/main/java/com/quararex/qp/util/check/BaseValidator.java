/*
 * Shared static checks: isNullOrBlank uses String.trim, and isInteger accepts only text that
 * SafeParser parses into an int.
 */
package com.quararex.qp.util.check;

import java.io.Serializable;

/**
 * 基础验证类
 *
 */
public class BaseValidator implements Serializable {

    public static boolean isNullOrBlank(String s) {
        return (s == null || s.trim().length() == 0);
    }

    public static boolean isInteger(String s) {
        return (SafeParser.parseOrNull(s) != null);
    }

}
