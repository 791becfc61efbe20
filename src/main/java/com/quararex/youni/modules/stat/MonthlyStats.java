package com.quararex.youni.modules.stat;

import java.util.Locale;

/**
 * One month's row of the m_s statistics table (type 0): all messages sent (a_m_c), those of them
 * sent through youni (y_m_c), and the youni pictures (y_i_m_c), voices (y_a_m_c) and files
 * (y_f_m_c) among those.
 */
public class MonthlyStats {

	/** What one SMS costs, in yuan: each youni message saves this much. */
	public static final float SMS_PRICE = 0.1f;

	/** The month, as "yyyy-mm". */
	public String month;
	public int totalAmount;
	public int amount;
	public int indirectAmount;
	public int actualAmount;
	public int feeAmount;
	/** Messages that went out as SMS. */
	public int smsCount;
	/** youni messages that were plain text. */
	public int textCount;

	/** Messages that went out as SMS: all those sent less those sent through youni. */
	public void calculate() {
		smsCount = Math.max(0, totalAmount - amount);
	}

	/** youni text messages: the youni count less its pictures, voices and files. */
	public void calculateSummary() {
		textCount = Math.max(0, amount - indirectAmount - actualAmount - feeAmount);
	}

	/** The money the youni messages saved, e.g. "1.20" for 12 messages. */
	public String getMoney() {
		return String.format(Locale.US, "%.2f", amount * SMS_PRICE);
	}
}
