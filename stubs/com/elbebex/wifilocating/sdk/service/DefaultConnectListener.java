/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.DefaultConnectListener, which
 * the app does not carry: the notification tells how connecting to the offered hotspot ended.
 */
package com.elbebex.wifilocating.sdk.service;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.wifi.ConnectListener;
import com.elbebex.wifilocating.sdk.wifi.NotifierState;

final class DefaultConnectListener implements ConnectListener {
	private final WifiService service;

	DefaultConnectListener(WifiService service) {
		this.service = service;
	}

	@Override
	public void onConnected(ApNetwork network) {
		service.notifier.setState(NotifierState.connected);
	}

	@Override
	public void onFailed(ApNetwork network) {
		service.notifier.setState(NotifierState.failed);
	}
}
