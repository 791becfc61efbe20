package com.quararex.aamobile.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialogs the SDK's screens ask with.
 */
public final class DialogUtil {
	private final Context context;

	public DialogUtil(Context context) {
		this.context = context;
	}

	public final void showConfirmDialog(String title, String message,
			DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", onConfirm).setNegativeButton("取消", onCancel)
				.setCancelable(false).show();
	}
}
