/*
 * Static helpers for one-off dialogs: a titled message box whose single confirm button just closes
 * it, and a cancelable loading dialog that is shown at once.
 */
package com.quararex.qp.modules.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

/**
 * 弹出对话框工具类。
 */
public final class DialogUtils {
    /**
     * 提示框
     */
    public static void showMessageDialog(Context context, String message) {
    	WineAlertDialog.Builder builder = new WineAlertDialog.Builder(context);
    	builder.setTitleResId(R.string.qp_tip);
    	builder.setMessage(message);
    	builder.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        builder.create().show();
    }


    /**
     * 弹出等待对话框
     */
    public static ProgressDialog showProgressDialog(Context context) {
    	// The caller receives the showing dialog and is responsible for dismissing it; the back
    	// key can also cancel it.
    	ProgressDialog progress = new LoadingDialog(context);
        progress.setCancelable(true);
        progress.show();
        return progress;
    }
}
