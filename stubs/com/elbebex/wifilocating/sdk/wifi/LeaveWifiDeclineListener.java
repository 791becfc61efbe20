/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.LeaveWifiDeclineListener, which the app
 * does not carry: the left the free WiFi area tip is declined and closes.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.DialogInterface;

final class LeaveWifiDeclineListener implements DialogInterface.OnClickListener {
	LeaveWifiDeclineListener(WifiDetect owner) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
