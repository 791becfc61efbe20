package com.quararex.youni.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.quararex.youni.utils.ErrorLogManager;

/**
 * Uploads saved error logs once a network connects, and stores errors sent by broadcast.
 */
final class YouniService$3 extends BroadcastReceiver {
    final YouniService service;

    YouniService$3(YouniService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo activeNetworkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
                ErrorLogManager.getInstance().uploadSavedErrors();
            }
        } else if (action.equals("com.quararex.youni.storeErrorToFile")) {
            // Assumes the intent carries extras; an empty or missing "err" is ignored.
            String error = intent.getExtras().getString("err");
            if (!TextUtils.isEmpty(error)) {
                ErrorLogManager.getInstance().reportError(error);
            }
        }
    }
}
