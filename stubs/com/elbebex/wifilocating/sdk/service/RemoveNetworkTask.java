/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.RemoveNetworkTask, which the app
 * does not carry: after the hotspot the SDK configured was dropped, forgets it and goes back to the
 * networks the user had.
 */
package com.elbebex.wifilocating.sdk.service;

final class RemoveNetworkTask implements Runnable {
	private final WifiService service;
	private final String ssid;

	RemoveNetworkTask(WifiService service, String ssid) {
		this.service = service;
		this.ssid = ssid;
	}

	@Override
	public void run() {
		if (ssid.equals(service.userSettings.getPendingSsid())) {
			service.userSettings.setPendingSsid(null);
		}
		service.wifiManager.reconnect();
	}
}
