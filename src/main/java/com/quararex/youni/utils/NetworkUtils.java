/*
 * Reports which connection is active, using the connectivity service from the app-wide context and
 * checking mobile before Wi-Fi, and reads the airplane-mode flag from system settings.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.quararex.youni.AppContext;

public final class NetworkUtils {
	
	public static String getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returned as-is when the service is unavailable or neither network is connected or
		// connecting.
		String network = "unknown";
		if (connectivityManager != null) {

			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
			NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;

			// Mobile is tested first, so when both networks are up the mobile subtype name is
			// returned.
			if (mobile == NetworkInfo.State.CONNECTED
					|| mobile == NetworkInfo.State.CONNECTING) {
				network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getSubtypeName();
				// "".endsWith(network) holds only for an empty string, so a null or empty subtype
				// name becomes "mobile".
				if (network == null || "".endsWith(network)) {
					network = "mobile";
				}
			} else if (wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING) {
				network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getSubtypeName();
				if (network == null || "".endsWith(network)) {
					network = "wifi";
				}
			}
		}

		return network;
	}

    public static boolean isAirplaneModeOn(Context context) {

        // A missing setting reads as 0, so only a stored value of exactly 1 counts as on.
        return Settings.System.getInt(context.getContentResolver(),
            Settings.System.AIRPLANE_MODE_ON, 0) == 1;

    }
}
