/*
 * Stand-in for the WiFi SDK's dialog com.elbebex.wifilocating.sdk.ui.dialog.AlertDialog, which the
 * app does not carry: the platform alert dialog, as AlertDialogBuilder builds it.
 */
package com.elbebex.wifilocating.sdk.ui.dialog;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

	AlertDialog(Context context) {
		super(context);
	}
}
