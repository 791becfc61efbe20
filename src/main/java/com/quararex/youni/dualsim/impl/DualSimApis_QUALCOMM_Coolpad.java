package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.Method;

/**
 * Dual-SIM access on Coolpad (Yulong) phones, whose framework adds per-slot managers:
 * CPTelephonyManager.getDefault() answers getSubscriberId(slot) and its siblings, and
 * CPSmsManager.getDefault() sends through a slot. The slots are 0 and 1. Every call fails soft,
 * giving null or -1 or sending nothing when the managers are absent.
 */
public class DualSimApis_QUALCOMM_Coolpad implements DualSimApis {
	private static final String TELEPHONY = "com.yulong.android.telephony.CPTelephonyManager";
	private static final String SMS = "com.yulong.android.telephony.CPSmsManager";

	private Context context;

	public DualSimApis_QUALCOMM_Coolpad(Context context) {
		this.context = context;
	}

	private static Object manager(String className) throws Exception {
		return Class.forName(className).getMethod("getDefault").invoke(null);
	}

	/** CPTelephonyManager.name(slot), or null when it fails. */
	private static Object call(String name, int slot) {
		try {
			Object manager = manager(TELEPHONY);
			return manager.getClass().getMethod(name, int.class).invoke(manager, Integer.valueOf(slot));
		} catch (Exception e) {
			return null;
		} catch (NoSuchMethodError e) {
			return null;
		}
	}

	private static boolean has(String name) {
		try {
			Class.forName(TELEPHONY).getMethod(name, int.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void prepareDualSimApis() {
	}

	@Override
	public boolean testDualSimApis() {
		if (testPrerequist() && testSubscriberId() && testSimState() && testSimSerialNumber()
				&& testNetworkOperator() && tstNetworkOperatorName() && testNetworkType()
				&& testDeviceId() && testLine1Number() && testSendTextMessage()) {
			prepareDualSimApis();
			return true;
		}
		return false;
	}

	@Override
	public boolean testPrerequist() {
		try {
			return manager(TELEPHONY) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean testSubscriberId() {
		return has("getSubscriberId");
	}

	@Override
	public boolean testSimState() {
		return has("getSimState");
	}

	@Override
	public boolean testSimSerialNumber() {
		return has("getSimSerialNumber");
	}

	@Override
	public boolean testNetworkOperator() {
		return has("getNetworkOperator");
	}

	@Override
	public boolean tstNetworkOperatorName() {
		return has("getNetworkOperatorName");
	}

	@Override
	public boolean testNetworkType() {
		return has("getNetworkType");
	}

	@Override
	public boolean testDeviceId() {
		return has("getDeviceId");
	}

	@Override
	public boolean testLine1Number() {
		return has("getLine1Number");
	}

	@Override
	public boolean testSendTextMessage() {
		try {
			Class.forName(SMS).getMethod("sendTextMessage", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class, int.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getSimFieldName() {
		return "sim_id";
	}

	@Override
	public int getFirstSlotSimId() {
		return 0;
	}

	@Override
	public int getSecondSlotSimId() {
		return 1;
	}

	@Override
	public String getSimOperator(int id) {
		return (String) call("getSimOperator", id);
	}

	@Override
	public String getSimOperatorName(int id) {
		return (String) call("getSimOperatorName", id);
	}

	@Override
	public String getSubscriberId(int id) {
		return (String) call("getSubscriberId", id);
	}

	@Override
	public int getSimState(int id) {
		Object state = call("getSimState", id);
		return state == null ? -1 : ((Integer) state).intValue();
	}

	@Override
	public String getSimSerialNumber(int id) {
		return (String) call("getSimSerialNumber", id);
	}

	@Override
	public String getDeviceId(int id) {
		return (String) call("getDeviceId", id);
	}

	@Override
	public String getLine1Number(int id) {
		return (String) call("getLine1Number", id);
	}

	@Override
	public int getNetworkType(int id) {
		Object type = call("getNetworkType", id);
		return type == null ? -1 : ((Integer) type).intValue();
	}

	@Override
	public String getNetworkOperator(int id) {
		return (String) call("getNetworkOperator", id);
	}

	@Override
	public String getNetworkOperatorName(int id) {
		return (String) call("getNetworkOperatorName", id);
	}

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int id) {
		try {
			Object manager = manager(SMS);
			Method method = manager.getClass().getMethod("sendTextMessage", String.class, String.class,
					String.class, PendingIntent.class, PendingIntent.class, int.class);
			method.invoke(manager, destinationAddress, scAddress, text, sentIntent, deliveryIntent,
					Integer.valueOf(id));
		} catch (Exception e) {
			e.printStackTrace();
			DualSimApis.notifySendFailure(sentIntent);
		}
	}

	@Override
	public boolean needQuerySimIdSperately() {
		return false;
	}
}
