/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.ui.dialog.AlertDialogBuilder, which the
 * app does not carry: builds an AlertDialog from resource ids.
 */
package com.elbebex.wifilocating.sdk.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogBuilder {
	private final Context context;
	private int icon;
	private int title;
	private int message;
	private int positiveText;
	private int negativeText;
	private DialogInterface.OnClickListener positive;
	private DialogInterface.OnClickListener negative;
	private DialogInterface.OnCancelListener cancel;

	public AlertDialogBuilder(Context context) {
		this.context = context;
	}

	public AlertDialogBuilder setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public AlertDialogBuilder setTitle(int title) {
		this.title = title;
		return this;
	}

	public AlertDialogBuilder setMessage(int message) {
		this.message = message;
		return this;
	}

	public AlertDialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
		positiveText = text;
		positive = listener;
		return this;
	}

	public AlertDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
		negativeText = text;
		negative = listener;
		return this;
	}

	public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancel = listener;
		return this;
	}

	public AlertDialog create() {
		AlertDialog dialog = new AlertDialog(context);
		if (icon != 0) {
			dialog.setIcon(icon);
		}
		if (title != 0) {
			dialog.setTitle(title);
		}
		if (message != 0) {
			dialog.setMessage(context.getString(message));
		}
		if (positiveText != 0) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveText), positive);
		}
		if (negativeText != 0) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeText), negative);
		}
		dialog.setOnCancelListener(cancel);
		return dialog;
	}
}
