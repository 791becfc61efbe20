/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ui.ConfirmClickListener, which the app
 * does not carry: the hotspot tip's confirm button asks WifiService to download the WiFi key app,
 * then the dialog screen closes.
 */
package com.elbebex.wifilocating.sdk.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private final DialogActivity activity;

	ConfirmClickListener(DialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sendBroadcast(new Intent("wifi.sdk.download.ap").setPackage(activity.getPackageName()));
		dialog.dismiss();
		activity.finish();
	}
}
