/*
 * Exposes the library loading dialog under this package without adding behaviour.
 */
package com.quararex.qp.widget;

import android.content.Context;

public final class LoadingDialog extends com.quararex.youni.wine.dialog.LoadingDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
