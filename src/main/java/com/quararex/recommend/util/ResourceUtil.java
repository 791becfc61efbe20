package com.quararex.recommend.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.common.task.ResponseListener;

import java.io.File;

/**
 * Resources of the recommendation screens, looked up by name.
 */
public final class ResourceUtil {

	private static int get(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int layout(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int id(Context context, String name) {
		return get(context, name, "id");
	}

	public static int drawable(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static String string(Context context, String name) {
		return context.getString(get(context, name, "string"));
	}

	/**
	 * The key under which only one app list load runs at a time.
	 */
	public static String taskKey(Context context) {
		return "recommend_applist_" + context.getPackageName();
	}

	/**
	 * Hands a downloaded package to the installer.
	 */
	public static void install(Activity activity, ResponseListener listener, String path, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		activity.startActivity(intent);
	}
}
