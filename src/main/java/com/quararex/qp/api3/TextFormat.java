/*
 * Formats values for display: money to two decimals, ID and phone numbers with their middle
 * masked, millisecond durations as Chinese unit text, and the last four characters of a number.
 * The masking and tail helpers return input of unexpected length unchanged.
 */
package com.quararex.qp.api3;

import java.math.BigDecimal;

public final class TextFormat {

	/**
	 * 格式化成2位小数（四舍五入），无法解析时返回 "0"
	 */
	public static String formatMoney(String amount) {
		String formatMoney = "0";
		if (StringHelper.isNotBlank(amount)) {
			try {
				// E.g. "12.345" gives "12.35"; text that BigDecimal cannot parse leaves the
				// default "0".
				formatMoney = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			} catch (Exception e) {
				
			}
		}
		return formatMoney;
	}

	public static String maskIdCard(String idCard) {
		if (idCard != null) {
			if (idCard.length() == 18) {
				// An 18-character ID keeps indices 3 to 7 and its last two characters, giving 16
				// characters; a 15-character ID keeps 3 to 5 and its last two.
				return "***" + idCard.substring(3, 8) + "******" + idCard.substring(16, 18);
			} else if (idCard.length() == 15) {
				return "***" + idCard.substring(3, 6) + "******" + idCard.substring(13, 15);
			}
		}

		return idCard;
	}

	public static String maskPhone(String phone) {
		if (StringHelper.isNotBlank(phone)) {
			int length = phone.length();
			StringBuilder sb = new StringBuilder();
			if (length >= 10) {
				// E.g. "13812345678" becomes "138***678"; numbers under 10 characters are shown
				// whole.
				sb.append(phone.substring(0, 3));
				for (int i = 0; i < 3; i++)
					sb.append("*");
				sb.append(phone.substring(length - 3, length));
			} else {
				sb.append(phone);
			}
			return sb.toString();
		} else {
			return phone;
		}
	}

	/**
	 * 毫秒数 => x天x小时x分钟x秒x毫秒（为 0 的部分省略）
	 */
	public static String formatDuration(long duration) {
		long day = duration / (24 * 60 * 60 * 1000);
		long hour = (duration % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
		long minute = (duration % (60 * 60 * 1000)) / (60 * 1000);
		long second = (duration % (60 * 1000)) / 1000;
		long millisecond = (duration % 1000);
		StringBuffer sb = new StringBuffer();
		if (day > 0) {
			sb.append(day + "天");
		}
		// Hours are printed whenever days are, even when zero: 86400000 gives "1天0小时", 90061001
		// gives "1天1小时1分钟1秒1毫秒", and 0 gives an empty string.
		if (day > 0 || hour > 0) {
			sb.append(hour + "小时");
		}
		if (minute > 0) {
			sb.append(minute + "分钟");
		}
		if (second > 0) {
			sb.append(second + "秒");
		}
		if (millisecond > 0) {
			sb.append(millisecond + "毫秒");
		}
		return sb.toString();
	}

	public static String lastFourChars(String formatNum) {
		String tempNum = formatNum;
		if (StringHelper.isNotBlank(formatNum)) {
			int length = formatNum.length();
			if (length > 4)
				tempNum = formatNum.substring(length - 4, length);
		}
		return tempNum;
	}
}
