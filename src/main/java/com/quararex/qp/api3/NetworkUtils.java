/*
 * Reports whether any network the system knows of is connected, and shows a network-error alert.
 * The alert's positive button opens a web page, and its negative button cancels it. The two static
 * methods share no state and can be called in any order.
 */
package com.quararex.qp.api3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public final class NetworkUtils {
    
    /**
     * Returns true as soon as one network is in the CONNECTED state. A missing connectivity
     * service or a null network list gives false instead of throwing.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo[] ni = conn.getAllNetworkInfo();
            if (ni != null) {
                for (int i = 0; i < ni.length; i++) {
                    if (NetworkInfo.State.CONNECTED == ni[i].getState()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The activity parameter is final so the anonymous click listener can start the intent from
     * it.
     */
    public static void showNetworkErrorDialog(final Activity activity) {
        new WineAlertDialog.Builder(activity).setTitleResId(R.string.network_exception_title)
        .setMessageResId(R.string.network_exception).setPositiveButton(R.string.check_network, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The text/html type, together with the browsable category, limits which
                // activities can handle the intent.
                intent.setDataAndType(Uri.parse("http://home.example"), "text/html");
                activity.startActivity(intent);
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel, unlike dismiss, also notifies any cancel listener set on the dialog.
                dialog.cancel();
            }
        }).create().show();
    }
    
}
