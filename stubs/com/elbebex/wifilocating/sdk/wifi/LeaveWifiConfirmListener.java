/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.LeaveWifiConfirmListener, which the app
 * does not carry: the left the free WiFi area tip is taken; WifiService downloads the WiFi key app.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.DialogInterface;
import android.content.Intent;

final class LeaveWifiConfirmListener implements DialogInterface.OnClickListener {
	private final WifiDetect owner;

	LeaveWifiConfirmListener(WifiDetect owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.context.sendBroadcast(new Intent("wifi.sdk.download.ap").setPackage(owner.context.getPackageName()));
		dialog.dismiss();
	}
}
