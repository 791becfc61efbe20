package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.Method;

/**
 * Dual-SIM access through the "Ext" methods of HTC phones: TelephonyManager.getSubscriberIdExt(int)
 * and its siblings take a phone type, and the two slots are the main and the sub default phone
 * types. Every call fails soft, giving null or -1 or sending nothing when a method is absent.
 */
public class DualSimApis_QUALCOMM_HTC implements DualSimApis {
	private Context context;

	private int mFirstSlotSimId = -1;
	private int mSecondSlotSimId = -1;

	public DualSimApis_QUALCOMM_HTC(Context context) {
		this.context = context;
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** TelephonyManager.name(id) for the phone type id, or null when it fails. */
	private Object callExt(String name, int id) {
		try {
			Method method = TelephonyManager.class.getDeclaredMethod(name, int.class);
			method.setAccessible(true);
			return method.invoke(telephony(), Integer.valueOf(id));
		} catch (Exception e) {
			return null;
		} catch (NoSuchMethodError e) {
			return null;
		}
	}

	private static boolean hasExt(String name) {
		try {
			TelephonyManager.class.getDeclaredMethod(name, int.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private int readPhoneType(String name) {
		try {
			Method method = TelephonyManager.class.getDeclaredMethod(name);
			method.setAccessible(true);
			return ((Integer) method.invoke(telephony())).intValue();
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void prepareDualSimApis() {
		mFirstSlotSimId = readPhoneType("getDefMainPhoneType");
		mSecondSlotSimId = readPhoneType("getDefSubPhoneType");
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
			TelephonyManager.class.getDeclaredMethod("getDefMainPhoneType");
			TelephonyManager.class.getDeclaredMethod("getDefSubPhoneType");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean testSubscriberId() {
		return hasExt("getSubscriberIdExt");
	}

	@Override
	public boolean testSimState() {
		return hasExt("getIccState");
	}

	@Override
	public boolean testSimSerialNumber() {
		return hasExt("getIccSerialNumber");
	}

	@Override
	public boolean testNetworkOperator() {
		return hasExt("getNetworkOperatorExt");
	}

	@Override
	public boolean tstNetworkOperatorName() {
		return hasExt("getNetworkOperatorNameExt");
	}

	@Override
	public boolean testNetworkType() {
		return hasExt("getNetworkTypeExt");
	}

	@Override
	public boolean testDeviceId() {
		return hasExt("getDeviceIdExt");
	}

	@Override
	public boolean testLine1Number() {
		return hasExt("getLine1NumberExt");
	}

	@Override
	public boolean testSendTextMessage() {
		try {
			SmsManager.class.getDeclaredMethod("sendTextMessageExt", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class, Bundle.class, int.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getSimFieldName() {
		return "phonetype";
	}

	@Override
	public int getFirstSlotSimId() {
		return mFirstSlotSimId;
	}

	@Override
	public int getSecondSlotSimId() {
		return mSecondSlotSimId;
	}

	@Override
	public String getSimOperator(int id) {
		// The Ext methods have no SIM operator of their own: the operator is read from the
		// subscriber id's MCC and MNC, its first five digits.
		String imsi = getSubscriberId(id);
		return imsi != null && imsi.length() >= 5 ? imsi.substring(0, 5) : null;
	}

	@Override
	public String getSimOperatorName(int id) {
		return getNetworkOperatorName(id);
	}

	@Override
	public String getSubscriberId(int id) {
		return (String) callExt("getSubscriberIdExt", id);
	}

	@Override
	public int getSimState(int id) {
		Object state = callExt("getIccState", id);
		return state == null ? -1 : ((Integer) state).intValue();
	}

	@Override
	public String getSimSerialNumber(int id) {
		return (String) callExt("getIccSerialNumber", id);
	}

	@Override
	public String getDeviceId(int id) {
		return (String) callExt("getDeviceIdExt", id);
	}

	@Override
	public String getLine1Number(int id) {
		return (String) callExt("getLine1NumberExt", id);
	}

	@Override
	public int getNetworkType(int id) {
		Object type = callExt("getNetworkTypeExt", id);
		return type == null ? -1 : ((Integer) type).intValue();
	}

	@Override
	public String getNetworkOperator(int id) {
		return (String) callExt("getNetworkOperatorExt", id);
	}

	@Override
	public String getNetworkOperatorName(int id) {
		return (String) callExt("getNetworkOperatorNameExt", id);
	}

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int id) {
		try {
			Method method = SmsManager.class.getDeclaredMethod("sendTextMessageExt", String.class, String.class,
					String.class, PendingIntent.class, PendingIntent.class, Bundle.class, int.class);
			method.setAccessible(true);
			method.invoke(SmsManager.getDefault(), destinationAddress, scAddress, text, sentIntent, deliveryIntent,
					null, Integer.valueOf(id));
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
