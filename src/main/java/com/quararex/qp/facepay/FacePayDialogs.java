/*
 * Builds the alert for a failed face-pay network call, with a fixed message and a single positive
 * button, from the shared alert-dialog builder.
 */
package com.quararex.qp.facepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

/**
 * 当面付对话框工厂
 *
 *
 */
public final class FacePayDialogs {

    /**
     * The OK button closes both the dialog and the activity that owns it.
     */
    public static Dialog createNetworkErrorDialog(final Activity activity) {
        final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(activity);
        builder.setMessageResId(R.string.facepay_network_ex);
        // The activity parameter is final so this anonymous listener can capture it.
        builder.setPositiveButton(R.string.facepay_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Cancelling first takes the dialog down before its owning activity finishes.
                dialog.cancel();
                activity.finish();
            }
        });
        return builder.create();
    }

}
