/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.SaveApThread, which the app does
 * not carry: keeps the network the phone connected to, in the configuration and in the SDK's
 * records.
 */
package com.elbebex.wifilocating.sdk.service;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.ap.ApRecord;

import java.util.Locale;

final class SaveApThread extends Thread {
	private final WifiService service;
	private final ApNetwork network;

	SaveApThread(WifiService service, ApNetwork network) {
		this.service = service;
		this.network = network;
	}

	@Override
	public void run() {
		service.wifiManager.saveConfiguration();
		if (network.bssid != null) {
			service.recordStore.save(new ApRecord(network.ssid, network.bssid.toUpperCase(Locale.getDefault()),
					service.apCache.contains(network.bssid), System.currentTimeMillis()));
		}
	}
}
