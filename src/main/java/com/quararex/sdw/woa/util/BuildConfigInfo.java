package com.quararex.sdw.woa.util;

import android.content.Context;
import android.os.Build;

/**
 * The app's version and the User-Agent its SDK requests send.
 */
public final class BuildConfigInfo {

    public static String versionName = null;

    public static String userAgent = null;

    /** True stops switchToNetwork from changing the APN. */
    public static boolean switchDisabled = false;

    public static void init(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "";
        }
    }

    public static void initUserAgent(Context context) {
        if (versionName == null) {
            init(context);
        }
        userAgent = "YouNi/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    /**
     * Rebuilds the User-Agent after the card in use changed.
     */
    public static void refresh(Context context) {
        CacheUtil.clearMemoryCache();
        initUserAgent(context);
    }

    /**
     * Forgets the cached SIM data and the User-Agent built from it.
     */
    public static void clear(Context context) {
        CacheUtil.clearMemoryCache();
        CacheUtil.clearSessionCache();
        CacheUtil.clearPermanentData(context);
        userAgent = null;
    }
}
