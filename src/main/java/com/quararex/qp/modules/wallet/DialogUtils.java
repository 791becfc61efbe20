/*
 * Builds and shows alert dialogs in a single call: a generic one-button dialog, a generic
 * two-button dialog, and a network-error dialog built on the two-button one.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public final class DialogUtils {
    /**
     * The dialog is not returned, so it can only be closed through the DialogInterface handed to
     * the button callbacks.
     */
    public static void showTwoButtonDialog(Context context, CharSequence title, CharSequence message,
            String okText, OnClickListener okCallback, String cancelText, OnClickListener cancelCallback) {
        new WineAlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButtonText(okText, okCallback)
        .setNegativeButtonText(cancelText, cancelCallback)
        .create()
        .show();
        
    }
    
    /**
     * Only a positive button is set.
     */
    public static void showOneButtonDialog(Context context, CharSequence title, CharSequence message,
            String okText, OnClickListener okCallback) {
        new WineAlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButtonText(okText, okCallback)
        .create()
        .show();
    }
    
    /**
     * All texts come from the given context's string resources. The check button opens a fixed web
     * page in a browsable activity, and the cancel button calls dialog.cancel().
     */
    public static void showNetworkErrorDialog(final Context context) {
        showTwoButtonDialog(
                context,
                context.getString(R.string.network_exception_title),
                context.getString(R.string.network_exception),
                context.getString(R.string.check_network),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri content_url = Uri.parse("http://home.example");
                        // setDataAndType sets the URI and the MIME type together, because calling
                        // setData or setType on its own would clear the other.
                        intent.setDataAndType(content_url, "text/html");
                        context.startActivity(intent);
                    }
                },
                context.getString(R.string.alert_dialog_cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }
}
