/*
 * Posts a single app notification that opens the given intent when tapped. It always uses id 512
 * and cancels that id first, so each call replaces the previous notification. Tapping dismisses
 * it, and a sound plays only when a URI is given.
 */
package com.quararex.youni.modules.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    public static void showNotification(Context context, String tickerText, String soundUri, Intent intent) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.icn_youni, tickerText, when);
        final String title = context.getString(R.string.app_name);
        // FLAG_UPDATE_CURRENT with request code 0 means later calls reuse one PendingIntent and
        // overwrite its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, tickerText, pi);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if(soundUri != null) {
            notification.sound = Uri.parse(soundUri);
        }
        nm.cancel(512);
        nm.notify(512, notification);
        // When no sound is given, the notification stays silent and cancelById(-1L) is called on
        // the settings API.
        if(soundUri == null) {
            AppContext.getInstance().getSettingsApi().cancelById(-1L);
        }
    }

}
