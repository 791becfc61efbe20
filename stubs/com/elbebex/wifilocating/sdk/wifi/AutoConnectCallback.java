/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.AutoConnectCallback, which the app
 * does not carry: a connection started from WifiDetect's list ended; the list stops showing it as
 * connecting, and closes once connected.
 */
package com.elbebex.wifilocating.sdk.wifi;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;

final class AutoConnectCallback implements ConnectListener {
	private final WifiDetect owner;

	AutoConnectCallback(WifiDetect owner) {
		this.owner = owner;
	}

	private void done(ApNetwork network) {
		network.setConnecting(false);
		owner.unRegisterReceiver(owner.autoConnector);
		owner.apAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConnected(ApNetwork network) {
		done(network);
		if (owner.wifiListDialog != null && owner.wifiListDialog.isShowing()) {
			owner.wifiListDialog.dismiss();
		}
	}

	@Override
	public void onFailed(ApNetwork network) {
		done(network);
	}
}
