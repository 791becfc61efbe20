/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.WifiScanner, which the app does not
 * carry: scans for networks, once or every 10 seconds while resumed.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

public final class WifiScanner {
	private static WifiScanner instance;
	private final Context context;
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean resumed;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			startScan();
			handler.postDelayed(this, 10000);
		}
	};

	private WifiScanner(Context context) {
		this.context = context.getApplicationContext();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiScanner getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new WifiScanner(context);
		}
		return instance;
	}

	public void startScan() {
		wifiManager.startScan();
	}

	public void resume() {
		if (!resumed) {
			resumed = true;
			handler.post(scan);
		}
	}

	public void pause() {
		resumed = false;
		handler.removeCallbacks(scan);
	}
}
