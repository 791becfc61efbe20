/*
 * Cancel listener that dismisses locationDialog when it exists and always calls cancel on
 * locationHelper.
 */
package com.quararex.youni.modules;

import android.content.DialogInterface;

final class NewInputViewWithOneRow$22 implements DialogInterface.OnCancelListener {
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$22(NewInputViewWithOneRow row) {
        this.inputView = row;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.inputView.locationDialog != null) {
            this.inputView.locationDialog.dismiss();
        }
        this.inputView.locationHelper.cancel();
    }
}
