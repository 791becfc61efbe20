/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.EventTask, which the app does not
 * carry: a broadcast of WifiService, taken by WifiDetect on the main thread. The first scan that
 * comes in starts the query.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

final class EventTask implements Runnable {
	private final WifiDetect owner;
	private final Intent intent;

	EventTask(WifiDetect owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}

	@Override
	public void run() {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			owner.updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN));
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			synchronized (owner.accessPoints) {
				owner.updateAccessPoints();
			}
			if (!owner.scanned) {
				owner.scanned = true;
				owner.workHandler.obtainMessage(1).sendToTarget();
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			owner.updateConnectionState(info == null ? null : info.getDetailedState());
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			owner.updateConnectionState(null);
		}
	}
}
