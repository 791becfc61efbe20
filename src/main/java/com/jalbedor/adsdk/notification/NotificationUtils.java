package com.jalbedor.adsdk.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class for notification
 * 
 *
 */
public class NotificationUtils {
    public final static String NOTIFICATION_TIME_KEY = "notification_time";

    public final static String ASYNC_AFTER_TIME_KEY = "async_after_time";

    /**
     * Sava time stamp for notification request
     * 
     * @param time In milliseconds
     * @param context Context
     */
    public static void saveNotificationRequestTimeStamp(long time,
            Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putLong(NOTIFICATION_TIME_KEY, time);
        editor.commit();
    }

    /**
     * Get last notification request time
     * 
     * @param context Context
     * @return Last Request time
     */
    public static long getNotificationRequestTimeStamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                NOTIFICATION_TIME_KEY, -1);
    }

    /**
     * Save interval for sync after
     * 
     * @param minuts Interval in milliseconds
     * @param context Context
     */
    public static void saveSyncAterTimeStamp(long minuts, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putLong(ASYNC_AFTER_TIME_KEY, minuts);
        editor.commit();
    }

    /**
     * Get sync after time
     * 
     * @param context Context
     * @return Sync after time; Default value: one minute
     */
    public static long getSyncAterTimeStamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                ASYNC_AFTER_TIME_KEY, 60 * 1000);
    }

    /**
     * Check whether application should request for new notification
     * 
     * @param time Current
     * @return True, if notification can request
     */
    public static boolean checkShouldRequestNotification(Context context, long time) {
        //Check whether exceed sync after time since last pull
        long lastRequestTime = getNotificationRequestTimeStamp(context);
        long syncAfter = getSyncAterTimeStamp(context);
        return (time - lastRequestTime) >= syncAfter;
    }
}
