/*
 * Stand-in for the WiFi key SDK's entry point (com.quararex.wifilocating.sdk.api.WifiMasterKey).
 * The SDK's hotspot key service is not rebuilt: no hotspot key is ever known here, so no hotspot
 * is reported. autoConnect asks Android to reconnect to a configured network and reports the
 * connection to the listener once Wi-Fi is connected.
 */
package com.quararex.wifilocating.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public final class WifiMasterKey {
	private Context context;
	private a_2 listener;

	public void init(Context context, String appId, a_2 listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	public void autoConnect() {
		if (context == null) {
			return;
		}
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || !wifi.isWifiEnabled()) {
			return;
		}
		wifi.reconnect();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected() && listener != null) {
			listener.a();
		}
	}
}
