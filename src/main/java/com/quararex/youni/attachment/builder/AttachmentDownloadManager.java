/*
 * Keeps one process-wide flag saying whether attachments may be downloaded automatically, and
 * recomputes it whenever connectivity changes or the "attachment_auto_download_change" broadcast
 * arrives. getInstance lazily builds the single instance on the application context; its
 * constructor registers the receiver and computes the first value, and release unregisters it.
 * Each recomputation calls isWifiConnected and passes the result to shouldAutoDownload, which
 * combines the Wi-Fi state with the "auto_download_attachment" preference. Callers read the cached
 * result with isAutoDownload and can force a recompute with refreshAutoDownload.
 */
package com.quararex.youni.attachment.builder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.DebugLog;

public final class AttachmentDownloadManager {
	private static AttachmentDownloadManager instance;
	/**
	 * Cached result of shouldAutoDownload, written by the receiver, the constructor and
	 * refreshAutoDownload, and read by isAutoDownload.
	 */
	private boolean autoDownload;
	/**
	 * Context the receiver is registered on and later unregistered from; getInstance always passes
	 * the application context.
	 */
	private Context context;
	private final BroadcastReceiver networkReceiver;

	private AttachmentDownloadManager(Context context)
	{
		networkReceiver = new BroadcastReceiver() {
			public final void onReceive(Context context1, Intent intent)
			{
				// Only the two actions added to the filter below trigger a recompute; any other
				// action leaves the flag unchanged.
				if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) || "attachment_auto_download_change".equals(intent.getAction()))
				{
					boolean flag = isWifiConnected(AttachmentDownloadManager.this.context);
					autoDownload = shouldAutoDownload(flag);
					StringBuilder stringbuilder = new StringBuilder(String.valueOf(ViewUtils.getLogTag(AppContext.getInstance())));
					stringbuilder.append(" AttachmentDownloadManager network change refresh auto download state = ").append(autoDownload);
					DebugLog.log();
				}
			}

		};
		DebugLog.log();
		this.context = context;
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentfilter.addAction("attachment_auto_download_change");
		// The receiver stays registered until release() is called; release() also drops the instance,
		// so the next getInstance builds a fresh one.
		context.registerReceiver(networkReceiver, intentfilter);
		// Initial value, so isAutoDownload has a result before any broadcast arrives.
		autoDownload = isAutoDownloadAllowed(this.context);
		StringBuilder stringbuilder = new StringBuilder(String.valueOf(ViewUtils.getLogTag(AppContext.getInstance())));
		stringbuilder.append(" AttachmentDownloadManager construct refresh auto download state = ").append(autoDownload);
		DebugLog.log();
	}

	public static synchronized void release()
	{
		// With no instance this does nothing, so a second call does not unregister the receiver
		// again.
		if(instance != null)
		{
			AttachmentDownloadManager attachmentdownloadmanager = instance;
			instance = null;
			attachmentdownloadmanager.context.unregisterReceiver(attachmentdownloadmanager.networkReceiver);
		}
	}

	public static synchronized AttachmentDownloadManager getInstance()
	{
		// The check runs under the class lock, so only one instance is built and only one receiver
		// is registered.
		if(instance == null)
		{
            if(instance == null)
            	instance = new AttachmentDownloadManager(AppContext.getInstance());
		}
		return instance;
	}
	
	public final void refreshAutoDownload() {
		// Same computation as the receiver, run on demand instead of waiting for a broadcast.
		autoDownload = shouldAutoDownload(isWifiConnected(AppContext.getInstance()));
		StringBuilder stringbuilder = new StringBuilder(String.valueOf(ViewUtils.getLogTag(AppContext.getInstance())));
		stringbuilder.append(" AttachmentDownloadManager settings refresh auto download state = ").append(autoDownload);
		DebugLog.log();
	}

	public final boolean isAutoDownload()
	{
		StringBuilder stringbuilder = new StringBuilder(String.valueOf(ViewUtils.getLogTag(AppContext.getInstance())));
		stringbuilder.append(" AttachmentDownloadManager isAuto return ").append(autoDownload);
		DebugLog.log();
		return autoDownload;
	}

	private static boolean isAutoDownloadAllowed(Context context) {
		return shouldAutoDownload(isWifiConnected(context));
	}

	/**
	 * Returns true whenever Wi-Fi is connected; otherwise returns false only when the preference
	 * parses to a nonzero number. Example: Wi-Fi off and preference "1" gives false; Wi-Fi off and
	 * preference unset (default "0") gives true. A non-numeric preference makes parseInt throw
	 * NumberFormatException.
	 */
	static boolean shouldAutoDownload(boolean flag)
	{
		boolean flag1 = true;
		if(flag)
			DebugLog.log();
		else
			if(Integer.parseInt(AppContext.getPreference("auto_download_attachment", "0")) != 0)
				flag1 = false;
		return flag1;
	}

	/**
	 * Checks every network from getAllNetworkInfo and returns true at the first one whose type
	 * name is "WIFI" and which is connected; a missing service or a null array gives false.
	 */
	static boolean isWifiConnected(Context context)
	{
		boolean flag = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
		if(connectivitymanager != null)
		{
			NetworkInfo anetworkinfo[] = connectivitymanager.getAllNetworkInfo();
			if(anetworkinfo != null)
			{
				int i = 0;
				do
				{
					if(i >= anetworkinfo.length)
						break;
					if(anetworkinfo[i].getTypeName().equals("WIFI") && anetworkinfo[i].isConnected())
					{
						flag = true;
						break;
					}
					i++;
				} while(true);
			}
		}
		return flag;
	}
}
