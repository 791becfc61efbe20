/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.wifi.TranslucentDialog, which the app does
 * not carry: the dialog holding WifiDetect's hotspot list.
 */
package com.elbebex.wifilocating.sdk.wifi;

import android.app.Dialog;
import android.content.Context;

final class TranslucentDialog extends Dialog {
	TranslucentDialog(Context context, int theme) {
		super(context, theme);
	}
}
