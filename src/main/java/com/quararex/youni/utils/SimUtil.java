package com.quararex.youni.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.youni.AppContext;

/**
 * The SIM card in the phone.
 */
public final class SimUtil {
	private SimUtil() {
	}

	/** The serial number of the SIM card, or null when there is none or it may not be read. */
	public static String getSimSerial() {
		TelephonyManager tm = (TelephonyManager) AppContext.getInstance().getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			return null;
		}
		try {
			return tm.getSimSerialNumber();
		} catch (SecurityException e) {
			return null;
		}
	}
}
