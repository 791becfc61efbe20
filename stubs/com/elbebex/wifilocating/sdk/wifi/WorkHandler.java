/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.WifiDetect's worker,
 * com.elbebex.wifilocating.sdk.wifi.WorkHandler, which the app does not carry. 0 (start): load the
 * configuration and scan every while; 1 (the first scan came in) and 5 (a failed query, once more):
 * ask the server which networks in range it has keys for.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.service.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

final class WorkHandler extends Handler {
	private final WifiDetect owner;

	WorkHandler(WifiDetect owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			owner.scanned = false;
			ServiceHandler.loadConfig(owner.context, owner.networkListener);
			owner.stateMonitor.resume();
			break;
		case 1:
		case 5:
			if (owner.scanning.compareAndSet(false, true)) {
				List<ApNetwork> networks;
				synchronized (owner.accessPoints) {
					networks = new ArrayList<ApNetwork>(owner.accessPoints);
				}
				ServiceHandler.query(owner.context, networks, owner.wifiStateListener);
				owner.scanning.set(false);
			}
			break;
		}
	}
}
