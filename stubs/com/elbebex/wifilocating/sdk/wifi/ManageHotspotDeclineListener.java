/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.ManageHotspotDeclineListener, which the app
 * does not carry: the manage hotspot tip is declined and closes.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.content.DialogInterface;

final class ManageHotspotDeclineListener implements DialogInterface.OnClickListener {
	ManageHotspotDeclineListener(WifiDetect owner) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
