package com.yulong.android.telephony;

/**
 * Tests only: stands in for the Coolpad (Yulong) framework's per-slot telephony manager of a
 * dual-SIM phone. There is no such phone until a test puts one in with its two cards (an IMSI per
 * slot, null for an empty slot); remove() takes it out again.
 */
public class CPTelephonyManager {
	private static CPTelephonyManager phone;
	private final String[] imsi;

	private CPTelephonyManager(String[] imsi) {
		this.imsi = imsi;
	}

	public static void install(String imsi1, String imsi2) {
		phone = new CPTelephonyManager(new String[] { imsi1, imsi2 });
	}

	public static void remove() {
		phone = null;
		CPSmsManager.sent.clear();
	}

	public static CPTelephonyManager getDefault() {
		return phone;
	}

	public String getSubscriberId(int slot) {
		return imsi[slot];
	}

	public int getSimState(int slot) {
		return imsi[slot] == null ? 1 : 5;
	}

	public String getSimSerialNumber(int slot) {
		return imsi[slot] == null ? null : "8986" + imsi[slot];
	}

	public String getSimOperator(int slot) {
		return imsi[slot] == null ? null : imsi[slot].substring(0, 5);
	}

	public String getSimOperatorName(int slot) {
		return null;
	}

	public String getNetworkOperator(int slot) {
		return getSimOperator(slot);
	}

	public String getNetworkOperatorName(int slot) {
		return null;
	}

	public int getNetworkType(int slot) {
		return 0;
	}

	public String getDeviceId(int slot) {
		return "86000000000000" + slot;
	}

	public String getLine1Number(int slot) {
		return null;
	}
}
