package com.quararex.youni.utils;

import android.text.TextUtils;

/**
 * Kinds and canonical forms of message addresses: phone numbers, the service robot's "krobot"
 * ids, and other (account) addresses.
 */
public final class NumberFormatUtils {
	private NumberFormatUtils() {
	}

	/** The number without separators or +86 prefix; other addresses as they are. */
	public static String normalize(String address) {
		return ViewUtils.normalizeNumber(address);
	}

	public static String format(String address) {
		return normalize(address);
	}

	public static String toCanonical(String address) {
		return normalize(address);
	}

	public static String formatPhone(String address) {
		return normalize(address);
	}

	/** The service robot's addresses. */
	public static boolean isServiceNumber(String address) {
		return address != null && address.startsWith("krobot");
	}

	/** An address that is no phone number (an account id, a robot, a mail address). */
	public static boolean isNonPhoneNumber(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		String stripped = PhoneNumberUtils2.stripSeparators(address);
		return stripped.length() == 0 || !isSimpleNumber(stripped);
	}

	/** Digits only, with an optional leading +. */
	public static boolean isSimpleNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		int start = number.charAt(0) == '+' ? 1 : 0;
		return number.length() > start && TextUtils.isDigitsOnly(number.substring(start));
	}

	/** A phone number of 3 to 20 digits, separators allowed. */
	public static boolean isValidNumber(String number) {
		String stripped = PhoneNumberUtils2.stripSeparators(number);
		return isSimpleNumber(stripped) && stripped.replace("+", "").length() >= 3
				&& stripped.length() <= 20;
	}

	/** A youni account id as the local part of its chat address: trimmed, any "@domain" dropped. */
	public static String toYouniNumber(String youniId) {
		if (TextUtils.isEmpty(youniId)) {
			return youniId;
		}
		String id = youniId.trim();
		int at = id.indexOf('@');
		return at > 0 ? id.substring(0, at) : id;
	}
}
