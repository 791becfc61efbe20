/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.CloseClickListener, which the app
 * does not carry: closes WifiDetect's list.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private final WifiDetect owner;

	CloseClickListener(WifiDetect owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.wifiListDialog.dismiss();
	}
}
