/*
 * Reports whether the device has an active network that Android marks as available. It returns
 * false rather than failing when the context, the connectivity service or the active network info
 * is missing.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        final Context applicationContext = context.getApplicationContext();
        ConnectivityManager connexMan = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connexMan == null) {
            return false;
        }
        NetworkInfo info2 = connexMan.getActiveNetworkInfo();
        return info2 != null && info2.isAvailable();
    }
}
