/*
 * Rewrites a dialled phone number into a canonical form, based on the user's own country code.
 * Numbers that are robot addresses, carry a MUC domain or have a mobile prefix are returned as
 * they are. For other numbers, an international exit code is found from myCountryCode and replaced
 * with "+". A leading "+86" is removed, and in non-+86 countries a local number gets the user's
 * country code prepended. If either argument is null, number is returned unchanged.
 */
package com.quararex.youni.modules.chat;

import android.text.TextUtils;

import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class PhoneNumberNormalizer {
	/**
	 * Keys are country codes and values are exit codes, with several alternatives joined by
	 * commas. A repeated key keeps only its last value.
	 */
	private static final Map<String, String> internationalPrefixes = new HashMap<String, String>() {
		{
			put("86", "00");// china
			put("1", "011");// usa
			put("852", "001,0080,009");// china hk
			put("65", "001,002,008,012");// singapore
			put("1", "011");// canada
			put("853", "00");// china macau

			put("886", "002");// china taiwan

			put("62", "001,008");// indonesia

			put("91", "00");// India

			put("84", "00");// vietnam

			put("66", "001,007");// Thailand

			put("60", "00");// Malaysia

			put("82", "001,002,00700");// korea

			put("81", "001,010,0061,0041");// Japan

			put("44", "00");// United Kingdom

			put("28", "00");
		}
	};

	private static final Map<String, Integer> nationalNumberLengths = new HashMap<String, Integer>() {
		{
			put("86", 11);
			put("1", 10);
			put("852", 8);
			put("65", 8);
			put("1", 10);
			put("853", 8);
			put("886", 9);
			put("62", 9);
			put("91", 10);
			put("84", 9);
			put("66", 10);
			put("60", 9);
			put("82", 9);
			put("81", 10);
			put("44", 9);
			put("28", 11);
		}
	};

	private static final Vector<String> exitCodes = new Vector<String>();
	static {
		exitCodes.add("00");
		exitCodes.add("011");
		exitCodes.add("001,0080,009");
		exitCodes.add("001,002,008,012");
		exitCodes.add("11");
		exitCodes.add("0");
		exitCodes.add("2");
		exitCodes.add("001,008");
		exitCodes.add("0");
		exitCodes.add("0");
		exitCodes.add("001,007");
		exitCodes.add("0");
		exitCodes.add("001,002,00700");
		exitCodes.add("001,010,0061,0041");
		exitCodes.add("00");
		exitCodes.add("00");
	}

	private static final Vector<String> countryCodes = new Vector<String>();
	static {
		countryCodes.add("86");
		countryCodes.add("1");
		countryCodes.add("852");
		countryCodes.add("65");
		countryCodes.add("1");
		countryCodes.add("853");
		countryCodes.add("886");
		countryCodes.add("62");
		countryCodes.add("91");
		countryCodes.add("84");
		countryCodes.add("66");
		countryCodes.add("60");
		countryCodes.add("82");
		countryCodes.add("81");
		countryCodes.add("44");
		countryCodes.add("28");
	}

	/**
	 * Removes a leading "+86", then a leading "12520" from whatever remains.
	 */
	private static String stripPrefix(String number) {
		if (number != null) {
			if (number.startsWith("+86")) {
				number = number.substring(3);
			}
			if (number.startsWith("12520")) {
				number = number.substring(5);
			}
		}
		return number;
	}

	public static String normalize(String number, String myCountryCode) {
		if (number != null && myCountryCode != null) {
			if (SmsHelper.isRobotAddress(number)) {
				return number;
			}

			if (MucHelper.hasMucDomain(number)) {
				return number;
			}

			if (PhoneUtils.hasMobilePrefix(number)) {
				return number;
			}

			String num = null;
			String iddCode = null;

			// A country code without "+" falls back to exit code "00".
			if (myCountryCode != null) {
				if (!myCountryCode.startsWith("+")) {
					iddCode = "00";
				} else {
					String countryCode = myCountryCode.startsWith("+") ? myCountryCode
							.substring(1)
							: myCountryCode;
					if (internationalPrefixes != null) {
						Iterator<Map.Entry<String, String>> iterator = internationalPrefixes
								.entrySet().iterator();
						if (iterator != null) {
							while (iterator.hasNext()) {
								Map.Entry<String, String> entry = iterator.next();
								String cc = entry.getKey();
								String prefix = entry.getValue();
								// The first key, in HashMap iteration order, that is a prefix of
								// the user's code supplies the exit code. For "+852" only "852"
								// matches, which gives "001,0080,009".
								if (countryCode.startsWith(cc)) {
									iddCode = prefix;
									break;
								}
							}
						}
					}
				}

			}

			// rawCode is the user's "+cc", found by scanning countryCodes in list order and
			// skipping 86. For "+852" it is "+852".
			String rawCode = null;
			if (myCountryCode != null && myCountryCode.startsWith("+")) {
				if (countryCodes != null) {
					Iterator<String> iterator = countryCodes.iterator();
					if (iterator != null) {
						while (iterator.hasNext()) {
							String cc = iterator.next();
							if (cc.equalsIgnoreCase("86")) {
								continue;
							}
							String code = "+" + cc;
							if (myCountryCode.startsWith(code)) {
								rawCode = code;
								break;
							}
						}
					}
				}
			}

			// In this branch iddCode is a single code. For example, with "+86", "008613800000000"
			// becomes "+8613800000000", and stripPrefix then gives "13800000000".
			if (myCountryCode.startsWith("+86")
					|| !myCountryCode.startsWith("+")) {
				// An empty number returns null from this branch.
				if (TextUtils.isEmpty(number)) {
					return num;
				}
				number = number.trim();
				if (countryCodes != null) {
					Iterator<String> iterator = countryCodes.iterator();
					if (iterator != null) {
						while (iterator.hasNext()) {
							String cc = iterator.next();
							if (number.startsWith(iddCode + cc)) {
								number = "+"
										+ number.substring(iddCode.length());
								break;
							}
						}
					}
				}
				num = stripPrefix(number);
			} else if (number != null) {
				number = number.trim();
				if (countryCodes != null) {
					Iterator<String> iterator = countryCodes.iterator();
					if (iterator != null) {
						while (iterator.hasNext()) {
							String cc = iterator.next();
							String idd = null;
							// Each comma-separated exit code is tried in turn. With "+852",
							// "00185291234567" matches "001" followed by "852" and becomes
							// "+85291234567". If no exit code was found, String.valueOf yields the
							// text "null", so a number made of digits never matches.
							for (String code : String.valueOf(iddCode).split(",")) {
								if (number.startsWith(code + cc)) {
									idd = code;
									break;
								}
							}
							if (idd != null) {
								number = "+"
										+ number.substring(idd.length());
								break;
							}
						}
					}
				}
				// Numbers already in "+" form only go through stripPrefix.
				if (number.startsWith("+")) {
					num = stripPrefix(number);
				} else {
					// A local number gets the user's code in place of one leading zero. With
					// "+852", "91234567" becomes "+85291234567" and "012345678" becomes
					// "+85212345678".
					if (rawCode != null) {
						num = rawCode + (number.startsWith("0") ? number.substring(1) : number);
					} else {
						num = number;
					}
				}
			}
			return num;

		}
		return number;
	}
}
