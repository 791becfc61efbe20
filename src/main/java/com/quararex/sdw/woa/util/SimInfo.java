/*
 * Resolves SIM values by checking caches first and falling back to slower sources.
 */
package com.quararex.sdw.woa.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.sdw.woa.dualsim.DualSimManager;

public final class SimInfo {
	public static boolean enabled = false;
	
	public static String getCarrierId(Context activity) {
		String carriersId = null;
		try {
			// Looks in the session cache, then the UserInfo preferences, then DataFileUtil's file.
			// An exception, including a failed String cast, is printed, and whatever was found so
			// far, possibly null, is returned.
			carriersId = (String)CacheUtil.getCache("carriersId");
			if (StringUtil.isNullOrEmpty(carriersId)) {
				carriersId = CacheUtil.getPermanentData(activity,
						"carriersId");
				if (StringUtil.isNullOrEmpty(carriersId)) {
					carriersId = DataFileUtil.readCarrierId(activity);
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return carriersId;
	}
	
	public static String getImsi(Context context) {
	    // Reads the IMSI stored by refreshSimInfo. When it is absent, DualSimManager is asked
	    // directly and the result is not cached.
	    String imsi = CacheUtil.getPermanentData(context, "imsi");
	    if (StringUtil.isNullOrEmpty(imsi)) {
	        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        if (telMgr != null) {
	            imsi = DualSimManager.getInstance(context).getSubscriberId();
	        }
	    }
	    return imsi;
	}
}
