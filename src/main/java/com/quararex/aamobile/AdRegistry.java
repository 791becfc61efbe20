package com.quararex.aamobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.core.ContextProvider;
import com.quararex.aamobile.core.download.DownloadTaskManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The ads loaded in this process by key, and the packages whose install an ad is waiting for.
 */
public final class AdRegistry {
	private static final AdRegistry instance = new AdRegistry();

	private final Map<String, AdInfo> ads = new HashMap<String, AdInfo>();
	private final Map<String, String> packages = new HashMap<String, String>();

	public static AdRegistry getInstance() {
		return instance;
	}

	public final synchronized void add(AdInfo info) {
		ads.put(info.getKey(), info);
		if (info.packageName != null) {
			packages.put(info.packageName, info.getKey());
		}
	}

	/**
	 * The ad of the key with its download state brought up to date, or null.
	 */
	public final synchronized AdInfo getAdInfo(String key) {
		AdInfo info = key == null ? null : ads.get(key);
		if (info != null) {
			DownloadTaskManager.getInstance().refresh(info);
		}
		return info;
	}

	public final synchronized String getAppKey(String packageName) {
		return packages.get(packageName);
	}

	public final synchronized void removePackage(String packageName) {
		packages.remove(packageName);
	}

	/**
	 * A downloaded app is handed to the installer; SnyuReceiver hears of the install.
	 */
	public final void addDownloadedFile(String filePath, String fileName) {
		Context context = ContextProvider.getInstance().getContext();
		if (context == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
