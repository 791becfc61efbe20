/*
 * Length helpers: a ten-character minimum for contact numbers, and the four-character tail of a
 * card number, left-padded with zeros when it is shorter.
 */
package com.quararex.qp.util.check;

import com.quararex.qp.api3.StringHelper;

public final class LengthChecks {
	public static boolean isLongEnough(String phone) {
		return StringHelper.isNotBlank(phone) && phone.length() >= 10;
	}

	/**
	 * 取去空格后的后四位，不足四位时左侧补 0
	 */
	public static String trimToLastFour(String cardNumber, int lengthAfterTailoring) {
		if (StringHelper.isNotBlank(cardNumber)) {
			String tempNum = cardNumber.trim();
			int length = tempNum.length();
			if (length > 4) {
				tempNum = tempNum.substring(length - 4);
			} else {
				// E.g. " 12 " trims to "12" and is padded to "0012".
				tempNum = StringHelper.padLeft(tempNum, 4, "0");
			}
			return tempNum;
		} else
			return cardNumber;
	}

}
