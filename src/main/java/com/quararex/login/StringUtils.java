package com.quararex.login;

import java.util.Vector;

public final class StringUtils {

	public static String truncate(String paramString) {
		if (isBlank(paramString)) {
			paramString = "";
		} else if (paramString.length() > 100) {
			try {
				paramString = (new StringBuilder(paramString.substring(0, 50)))
						.append(
								paramString.substring(paramString.length() - 50))
						.toString();
			} catch (Exception e) {
				Logger.debug("E", "e", e);
			}
		}

		return paramString;
	}

	/**
	 * Splits on a literal delimiter, not a regex, and the text after the last delimiter is always
	 * added, so "a,b" gives ["a","b"]; a null argument throws.
	 */
	public static String[] split(String paramString1, String paramString2) {
		Vector<String> localVector = new Vector<String>();
		int i = paramString1.indexOf(paramString2);
		int j = 0;
		while (i < paramString1.length() && i != -1) {
			localVector.addElement(paramString1.substring(j, i));
			j = i + paramString2.length();
			i = paramString1.indexOf(paramString2, j);
		}
		// j is bumped by one and then reduced by the delimiter length, so the tail substring is
		// only aligned right for one-character delimiters.
		j++;
		localVector.addElement(paramString1.substring(j
				- paramString2.length()));

		String[] arrayOfString = new String[localVector.size()];
		for (int k = 0; k < localVector.size(); k++) {
			arrayOfString[k] = localVector.elementAt(k);
		}
		return arrayOfString;
	}

	public static boolean isEmpty(String st) {
		return st == null || st.length() == 0;
	}

	public static boolean isBlank(String cs) {
		return cs == null || "".equals(cs.trim());
	}

	public static boolean isNotBlank(String cs) {
		return !isBlank(cs);
	}
}
