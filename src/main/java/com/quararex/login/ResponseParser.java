package com.quararex.login;

/**
 * Reads one field of a passport reply made of "name=value" pairs joined by a separator.
 */
public final class ResponseParser {

	/**
	 * Null when the field is missing or has no value.
	 */
	public static String getValue(String resp, String name, String separator) {
		if (resp == null) {
			return null;
		}
		for (String field : StringUtils.split(resp, separator)) {
			int eq = field.indexOf('=');
			if (eq > 0 && field.substring(0, eq).trim().equals(name)) {
				String value = field.substring(eq + 1);
				return value.length() == 0 ? null : value;
			}
		}
		return null;
	}
}
