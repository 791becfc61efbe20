/*
 * Handles package-install broadcasts for installs that the AdRegistry maps to an ad key. For such
 * an install it reports an "ad_install" event built from the ad's fields. It then sends a message
 * with the package name, the install time and the key to the MessageDispatcher handler. Last, it
 * drops the package from the registry.
 */
package com.quararex.aamobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.quararex.aamobile.AdRegistry;
import com.quararex.aamobile.EventReporter;
import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.core.ContextProvider;
import com.quararex.aamobile.service.MessageDispatcher;
import com.quararex.aamobile.util.LogUtil;

/**
 * 应用安装监听
 * 
 */
public class SnyuReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 应用安装完成
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // The data string has the form "package:<name>", so dropping the first 8 characters
            // leaves the bare package name.
            String packageName = intent.getDataString().substring(8);
            System.out.println("---------------" + packageName);
            String adKey = AdRegistry.getInstance().getAppKey(packageName);
            // Packages without a registered key are ignored entirely.
            if (adKey != null) {
                AdInfo adInfo = AdRegistry.getInstance().getAdInfo(adKey);
                if (adInfo != null) {

                    EventReporter.getInstance().report(ContextProvider.getInstance().getContext(), "ad_install", adInfo.adId,
                            adInfo.appId, adInfo.adType, adInfo.appName, adInfo.channel, "");
                    LogUtil.debug("LogReporter ad_install");
                }
                // The message is sent whenever a key exists, even if no AdInfo was found and
                // nothing was reported.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("packageName", packageName);
                bundle.putLong("startTime", System.currentTimeMillis());
                bundle.putString("appKey", adKey);
                msg.setData(bundle);
                MessageDispatcher.getInstance().getHandler().sendMessage(msg);
                // Removed after dispatch, so a later install broadcast for the same package finds
                // no key and does nothing.
                AdRegistry.getInstance().removePackage(packageName);
            }
        }
        if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
        	
        }
    }

}
