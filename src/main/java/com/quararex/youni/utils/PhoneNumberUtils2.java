package com.quararex.youni.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Phone number checks and the link patterns the message views use.
 */
public final class PhoneNumberUtils2 {
	/** Numbers worth a link: 5 or more digits, with separators between. */
	public static final Pattern PHONE_PATTERN = Pattern
			.compile("(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])");
	public static final Pattern phonePattern = PHONE_PATTERN;
	public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
	public static final Pattern webPattern = WEB_URL_PATTERN;
	/** A Chinese mobile number, with or without +86. */
	public static final Pattern REGEX_PHONE_MOBILE = Pattern.compile("^(\\+?86)?1[3-9][0-9]{9}$");

	/** Links only the matches with at least 5 digits. */
	public static final Linkify.MatchFilter PHONE_MATCH_FILTER = new Linkify.MatchFilter() {
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			int digits = 0;
			for (int i = start; i < end; i++) {
				if (Character.isDigit(s.charAt(i))) {
					digits++;
				}
			}
			return digits >= 5;
		}
	};
	public static final Linkify.MatchFilter phoneMatchFilter = PHONE_MATCH_FILTER;

	private PhoneNumberUtils2() {
	}

	/** The number without spaces, dashes, dots and brackets. */
	public static String stripSeparators(String number) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c != ' ' && c != '-' && c != '.' && c != '(' && c != ')' && c != '\u00a0') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String normalize(String number) {
		return ViewUtils.normalizeNumber(number);
	}

	public static String normalizeNumber(String number) {
		return ViewUtils.normalizeNumber(number);
	}

	public static String formatNumber(String number) {
		return ViewUtils.normalizeNumber(number);
	}

	public static String toSid(String number) {
		return ViewUtils.toSid(number);
	}

	/** Two numbers of one phone: equal once normalized, or equal as the phone compares them. */
	public static boolean compare(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		String na = normalize(a);
		String nb = normalize(b);
		return na.equals(nb) || PhoneNumberUtils.compare(na, nb);
	}

	/** A number in China: +86 / 86 prefixed, or an 11-digit mobile. */
	public static boolean isChinaNumber(String number) {
		return !TextUtils.isEmpty(number) && REGEX_PHONE_MOBILE.matcher(stripSeparators(number))
				.matches();
	}

	/** A number with a country code other than +86. */
	public static boolean isForeignNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		String stripped = stripSeparators(number);
		return (stripped.startsWith("+") && !stripped.startsWith("+86"))
				|| (stripped.startsWith("00") && !stripped.startsWith("0086"));
	}

	/** The own number as registered: a mobile number, at home or abroad. */
	public static boolean isValidNumber(String number) {
		return !TextUtils.isEmpty(number) && (isChinaNumber(number) || isForeignNumber(number));
	}

	public static boolean isInvalidNumber(String number) {
		return !isValidNumber(number);
	}

	public static boolean isWellFormedSmsAddress(String address) {
		return PhoneNumberUtils.isWellFormedSmsAddress(address);
	}
}
