package com.quararex.youni.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Weixin on this phone: whether it is there, the share API level it offers (its
 * com.tencent.mm.BuildInfo.OPEN_SDK_VERSION), and sharing text, images and pages to it.
 */
public final class WeixinHelper {
	private static final String PACKAGE = "com.tencent.mm";
	/** The first API level that takes shares. */
	private static final int FIRST_API = 0x21010001;

	private final Context context;

	public WeixinHelper(Context context) {
		this.context = context;
	}

	public boolean isWeixinInstalled() {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The API level Weixin offers, 0 when it is not installed. */
	public int getWeixinSupportApi() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE,
					PackageManager.GET_META_DATA);
			return info.metaData == null ? 0 : info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public boolean isWeixinApiSupported() {
		return getWeixinSupportApi() >= FIRST_API;
	}

	public void shareText(String text) {
		share(text, null);
	}

	public void shareImage(String imagePath) {
		share(null, imagePath);
	}

	public void shareWebPage(String url, String title, String description, String thumbnailPath) {
		share(join(title, description, url), thumbnailPath);
	}

	/** A page of a feed: its text, and its image when there is one. */
	public void shareFeedPage(String url, String text, String description, String imagePath) {
		share(join(text, description, url), imagePath);
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private void share(String text, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName(PACKAGE, "com.tencent.mm.ui.tools.ShareImgUI"));
		if (!TextUtils.isEmpty(imagePath)) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			intent.setType("text/plain");
		}
		if (!TextUtils.isEmpty(text)) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
