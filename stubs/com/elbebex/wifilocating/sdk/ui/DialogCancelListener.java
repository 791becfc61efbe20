/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ui.DialogCancelListener, which the app
 * does not carry: a cancelled hotspot tip closes the dialog screen.
 */
package com.elbebex.wifilocating.sdk.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private final DialogActivity activity;

	DialogCancelListener(DialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
