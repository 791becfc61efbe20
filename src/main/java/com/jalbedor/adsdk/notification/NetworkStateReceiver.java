package com.jalbedor.adsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbedor.adsdk.Util;

/**
 * Receive network changes
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Util.isNetworkAvailable(context)){
            Intent serviceIntent = new Intent(context,PullNotificationService.class);
            serviceIntent.setAction(PullNotificationService.TASK_NOTIFY_KEY_ACTION);
            context.startService(serviceIntent);
        }
    }
}
