/*
 * Null-tolerant string helpers for blankness tests, equality and padding by byte length. Blankness
 * uses Character.isWhitespace, so null, empty and all-whitespace strings all count as blank.
 * Padding measures length with getBytes() in the platform default charset, but builds the padding
 * from chars.
 */
package com.quararex.qp.api3;

public final class StringHelper {

	public static final String[] EMPTY = new String[0];

	public static boolean isBlank(String s) {
		if (s == null) {
			return true;
		}
		int len = s.length();
		if (len != 0) {
			for (int i = 0; i < len; ++i) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Exact negation of isBlank: returns true as soon as one non-whitespace character is found.
	 */
	public static boolean isNotBlank(String s) {
		if (s == null) {
			return false;
		}
		int len = s.length();
		if (len != 0) {
			for (int i = 0; i < len; ++i) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isEqual(String a, String b) {
		// Two nulls are equal; null and a non-null string are not.
		return a != null ? a.equals(b) : b == null;
	}

	/**
	 * 用空格在右侧补齐到 24 字节（size 未使用）
	 */
	public static String padRight(String string, int size) {
		if (string == null) {
			return null;
		}
		// E.g. "abc" is 3 bytes, so 21 spaces are appended; at 24 bytes or more the string is
		// returned as it is.
		if (24 - string.getBytes().length <= 0) {
			return string; // 返回原串
		}
		char filled = ' ';
		String fill = String.valueOf(filled);
		int padlen = fill.getBytes().length;
		int pads = 24 - string.getBytes().length;
		if (pads == padlen) {
			return string.concat(fill);
		} else if (pads > padlen) {
			char[] padding = new char[pads];
			char[] padChars = fill.toCharArray();
			for (int i = 0; i < pads; i++) {
				padding[i] = padChars[i % padlen];
			}
			return string.concat(new String(padding));
		} else {
			return string.concat(fill.substring(0, pads));
		}
	}

	/**
	 * 按字节长度在左侧补齐到 size
	 */
	public static String padLeft(String string,int size, String filled) {
        if (string == null) {
            return null;
        }
        if (filled == null || filled.length() == 0) {
        	filled = " ";
        }
        // E.g. padLeft("7", 4, "0") needs 3 pads of a one-byte fill and gives "0007". A longer
        // fill repeats its characters, so "ab" with 3 pads gives "aba".
        int padlen = filled.getBytes().length;   
        int pads = size - string.getBytes().length;
        if (pads <= 0) {
            return string; // 返回原串
        }
        if (pads == padlen) {
            return filled.concat(string);
        } else if (pads > padlen) {
            char[] padding = new char[pads];
            char[] padChars = filled.toCharArray();
            for (int i = 0; i < pads; i++) {
                padding[i] = padChars[i % padChars.length];
            }
            return new String(padding).concat(string);
        } else {
            return filled.substring(0, Math.min(pads, filled.length())).concat(string);
        }
	}
}
