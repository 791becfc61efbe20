/*
 * Persists banner ad data in the app's default SharedPreferences under three fixed keys: the
 * banner information string, a timestamp and a sync interval. checkShouldRequestBanner reads the
 * two longs back and reports whether the stored interval has passed since the stored timestamp, so
 * a caller saves the timestamp when it fetches and checks it before the next request.
 */
package com.jalbedor.adsdk.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class BannerInformationCache {

    /**
     * 获取广告信息的key
     */
    public static final String BANNER_INFORMATION_KEY = "banner_information_key";
    /**
     * 获取广告信息的时间的key
     */
    public static final String BANNER_INFORMATION_TIME_KEY = "banner_information_time";
    /**
     *  距离上次同步保存广告信息的间隔
     */
    public static final String BANNER_INFORMATION_SYNC_AFTER_TIME_KEY = "banner_information_sync_after_time";


    public static void saveBannerInformation(String bannerInformation,Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        // commit() writes synchronously on the calling thread; the other two save methods follow
        // the same pattern.
        editor.putString(BANNER_INFORMATION_KEY, bannerInformation);
        editor.commit();
    }

    public static String getBannerInformation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null until saveBannerInformation has run.
        String bannerInformation = pref.getString(BANNER_INFORMATION_KEY, null);
        return bannerInformation;
    }

    public static void saveBannerInformationTimeStamp(long timeStamp,Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putLong(BANNER_INFORMATION_TIME_KEY, timeStamp);
        editor.commit();
    }

    public static long getBannerInformationTimeStamp(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no timestamp has been saved yet.
        long bannerTimeStamp = pref.getLong(BANNER_INFORMATION_TIME_KEY, -1);
        return bannerTimeStamp;
    }

    public static void saveSyncAterTimeStamp(long timeStamp, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putLong(BANNER_INFORMATION_SYNC_AFTER_TIME_KEY, timeStamp);
        editor.commit();
    }

    public static long getSyncAterTimeStamp(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 60000 when no interval has been saved.
        long syncAfterTime = pref.getLong(BANNER_INFORMATION_SYNC_AFTER_TIME_KEY, 60000);
        return syncAfterTime;
    }

    /**
     * True when requestTime minus the saved timestamp is at least the saved interval, in
     * requestTime's units. Example: timestamp 1000, interval 60000, requestTime 61000 gives 60000
     * >= 60000, true; requestTime 60000 gives 59000, false. With no saved timestamp, the -1
     * default makes the gap requestTime + 1.
     */
    public static boolean checkShouldRequestBanner(Context context, long requestTime) {
        long syncAfterTime = getBannerInformationTimeStamp(context);
        long lastRequestTime = requestTime - syncAfterTime;
        long delta = getSyncAterTimeStamp(context);
        return lastRequestTime >= delta;
    }
}
