/*
 * Static format checks for phone numbers, SMS codes, ID codes, amounts, card expiry dates and
 * CVVs. The phone checks share one pattern of 6 to 20 ASCII digits. isValidPhone reuses
 * isValidMobile, which first strips a +86, 0086 or 86 prefix.
 */
package com.quararex.qp.api3;

import java.util.Calendar;
import java.util.regex.Pattern;

import com.quararex.qp.util.check.BaseValidator;
import com.quararex.qp.util.check.CodeChecker;
import com.quararex.qp.util.check.LengthChecks;

public final class PhoneValidator extends BaseValidator {

	private static Pattern digitPattern = Pattern
			.compile("[0-9]{6,20}");
	private static Pattern cachedDigitPattern = digitPattern;

	/**
	 * 检测开关（始终开启）
	 */
	public static boolean isEnabled() {
		return true;
	}

	/**
	 * 长度是否不少于10位（联系方式）
	 */
	public static boolean isLengthAtLeastTen(String phone) {
		return LengthChecks.isLongEnough(phone);
	}

	/**
	 * 是否是有效联系电话
	 */
	public static boolean isValidPhone(String phone, boolean detail) {
		if (StringHelper.isBlank(phone)) {
			return false;
		} else {
			// Detailed mode: a mobile number passes; otherwise only '+' followed by 6 to 20 digits
			// passes, e.g. "+12025550123".
			if (detail) {
				boolean tmp = isValidMobile(phone);
				if (!tmp) {
					if (phone.startsWith("+")) {
						return digitPattern.matcher(phone.substring(1)).matches();
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				// Loose mode: China-prefixed input goes to the mobile check, and other input loses
				// everything up to its first '+', so "+12025550123" is matched as "12025550123".
				if (phone.startsWith("+86") || phone.startsWith("0086")) {
					return isValidMobile(phone);
				}
				int index = phone.indexOf("+");
				if (index != -1) {
					phone = phone.substring(index += 1);
				}
				return digitPattern.matcher(phone).matches();
			}
		}
	}

	/**
	 * 是否是有效的身份证号
	 */
	public static boolean matchesCode(String code) {
		return CodeChecker.check(code) == 0;
	}

	/**
	 * 是否是有效的短信验证码（6位数字）
	 */
	public static boolean isValidSmsCode(String code) {
		return code != null && code.matches("[0-9]{6}");
	}

	/**
	 * 是否是有效的手机号码
	 */
	public static boolean isValidMobile(String phone) {
		if (StringHelper.isBlank(phone)) {
			return false;
		} else {
			if (phone.startsWith("+86") || phone.startsWith("0086") || phone.startsWith("86")) {
				// Each of these prefixes ends at its first '6', so the national number follows it:
				// in "+8613800000000" that '6' is at index 2, which leaves "13800000000".
				int i = phone.indexOf("6");
				return cachedDigitPattern.matcher(phone.substring(i + 1)).matches();
			}
			return cachedDigitPattern.matcher(phone).matches();
		}
	}

	/**
	 * 是否是有效的手机号码
	 */
	public static boolean isMobile(String phone) {
		return isValidMobile(phone);
	}

	/**
	 * 是否是有效金额
	 */
	public static boolean isValidAmount(String amount) {
		if (StringHelper.isBlank(amount)) {
			return false;
		} else {
			// The integer part is 0 or has no leading zero, with up to two decimals: "0.5" and
			// "12.34" pass, while "01" and "1.234" fail.
			Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,2})?$");
			return pattern.matcher(amount).matches();
		}
	}

	/**
	 * MMyy 格式的信用卡有效期是否未过期
	 */
	public static boolean isValidExpiry(String yyMM) {
		if (StringHelper.isBlank(yyMM) || !BaseValidator.isInteger(yyMM) || yyMM.length() != 4) {
			return false;
		} else {
			// The first two digits are the month and the last two the year, so "0830" means August
			// 2030.
			String month = yyMM.charAt(0) + "" + yyMM.charAt(1);
			String year = yyMM.charAt(2) + "" + yyMM.charAt(3);
			int month_i = Integer.parseInt(month);
			int year_i = Integer.parseInt(year);
			if (month_i > 0 && month_i <= 12) {
				Calendar calendar = Calendar.getInstance();
				// The current date is the server's: the device clock less the stored time distance.
				calendar.setTimeInMillis(System.currentTimeMillis() - DeviceInfo.getTimeDistance());
				int curryear = calendar.get(Calendar.YEAR);
				int currmonth = calendar.get(Calendar.MONTH)+1;
				// A later year passes; the current year passes only if the expiry month is not
				// before the current month.
				if (year_i+2000 >= curryear) {
					if(year_i+2000 == curryear) {
						if (month_i >= currmonth) {
							return true;
						}
						return false;
					} else {
						return true;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * cvv
	 */
	public static boolean isValidCvv(String cvv) {
		if (StringHelper.isBlank(cvv) || !BaseValidator.isInteger(cvv) || cvv.length() != 3) {
			return false;
		}
		return true;
	}

}
