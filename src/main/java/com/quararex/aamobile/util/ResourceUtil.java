package com.quararex.aamobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;

/**
 * The SDK's images and sizes: drawables named after their image file, assets, and dp.
 */
public final class ResourceUtil {
	/** Screen density of the last getDensity call. */
	public static double density = 1.0;

	public static double getDensity(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		return density;
	}

	public static int dp(int value, double density) {
		return (int) (value * density + 0.5);
	}

	/**
	 * The drawable named after the file, its extension left off: "ad_snyu_icon_bg.png" is
	 * R.drawable.ad_snyu_icon_bg. Null when there is none.
	 */
	public static Drawable loadDrawable(Context context, String fileName) {
		int dot = fileName.lastIndexOf('.');
		String name = dot > 0 ? fileName.substring(0, dot) : fileName;
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	public static InputStream openAsset(Context context, String fileName) {
		try {
			return context.getAssets().open(fileName);
		} catch (Exception e) {
			LogUtil.error("asset " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The absolute path of a file the SDK downloaded, when it is there.
	 */
	public static String getCachedFile(Context context, String relativePath) {
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		return file.exists() ? file.getAbsolutePath() : null;
	}
}
