/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ui.DeclineClickListener, which the app
 * does not carry: the hotspot tip is declined and the dialog screen closes.
 */
package com.elbebex.wifilocating.sdk.ui;

import android.content.DialogInterface;

final class DeclineClickListener implements DialogInterface.OnClickListener {
	private final DialogActivity activity;

	DeclineClickListener(DialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
