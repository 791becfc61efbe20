/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.ApActionListener, which the app does
 * not carry: a row's button in WifiDetect's list connects to that hotspot; the last row (the
 * placeholder) offers the WiFi key app.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.view.View;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.model.OnActionClickListener;

final class ApActionListener implements OnActionClickListener {
	private final WifiDetect owner;

	ApActionListener(WifiDetect owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view, View actionView, int apPosition) {
		ApNetwork network = (ApNetwork) owner.topAps.get(apPosition);
		if ("-1".equals(network.ssid)) {
			owner.showDialogById(2);
			return;
		}
		network.setConnecting(true);
		owner.apAdapter.notifyDataSetChanged();
		owner.startWifiMasterKeyAutoConnect(network);
	}
}
