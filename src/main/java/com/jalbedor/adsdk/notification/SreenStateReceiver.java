package com.jalbedor.adsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbedor.adsdk.Util;

/**
 * 监听屏幕的开启
 * 
 *
 */
public class SreenStateReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Util.isNetworkAvailable(context)){
            Intent i = new Intent(context,PullNotificationService.class);
            i.setAction(PullNotificationService.TASK_NOTIFY_KEY_ACTION);
            context.startService(i);
        }
    }
}
