/*
 * Turns package install, removal and replacement broadcasts into calls on a PackageChangeListener
 * through one shared receiver registered on the application context. register and unregister both
 * go through getInstance, so they act on the same object. That object's listener is a
 * PackageEventHandler built on first use.
 */
package com.quararex.sdw.woa.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听应用包安装情况
 * 
 */

public class PackageInfoReceiver extends BroadcastReceiver {
    private static IntentFilter packageFilter;

    private static PackageInfoReceiver sharedReceiver = null;

    private PackageChangeListener callback;

    private PackageInfoReceiver(PackageChangeListener callback) {
        this.callback = callback;
     }

    /**
     * 添加监听行为
     * 
     * @param context
     */
    public static void register(Context context) {
        // A new filter is built on every call. The "package" scheme is needed because these
        // broadcasts carry a package: data URI.
        packageFilter = new IntentFilter();
        packageFilter.addDataScheme("package");
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);

        PackageInfoReceiver receiver = getInstance(context);
        // Registering on the application context lets the registration outlive the calling
        // activity.
        context.getApplicationContext().registerReceiver(receiver, packageFilter);
    }
    
    /**
     * 注销监听广播
     * @param context
     */
    public static void unregister(Context context) {
        PackageInfoReceiver receiver = getInstance(context);
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // the receiver was not registered
        }
     }
    
    /**
     * Lazily creates the single instance; the contexts passed on later calls are ignored.
     */
    private static PackageInfoReceiver getInstance(Context context) {
        if (sharedReceiver == null)
        	sharedReceiver = new PackageInfoReceiver(new PackageEventHandler(context.getApplicationContext()));
        return sharedReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (callback!=null) {
                callback.onPackageAdded();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if (callback!=null) {
                callback.onPackageRemoved();
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // A replacement is reported the same way as an addition.
            if (callback!=null) {
                callback.onPackageAdded();
            }
        }
    }
}
