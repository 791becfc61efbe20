package com.quararex.recommend;

import android.app.Activity;
import android.content.Context;

import com.quararex.recommend.manager.AppManager;

/**
 * Set-up of the recommendation screens.
 */
public final class RecommendHelper {

	private static Context contextOf(Context context, Activity activity) {
		return context != null ? context : activity.getApplicationContext();
	}

	/**
	 * Whether a saved app list exists.
	 */
	public static boolean checkLocalData(Context context, Activity activity) {
		AppManager.getInstance().init(contextOf(context, activity));
		return !AppManager.getInstance().getDatabase().loadApps().isEmpty();
	}

	public static void initData(Context context, Activity activity) {
		AppManager.getInstance().init(contextOf(context, activity));
	}

	/**
	 * Makes the folder the downloaded packages go to.
	 */
	public static void initImages(Context context, Activity activity) {
		java.io.File dir = contextOf(context, activity).getExternalFilesDir("recommend");
		if (dir != null) {
			dir.mkdirs();
		}
	}

	public static void initStats(Context context, Activity activity) {
		com.quararex.recommend.stats.StatsReporter.reportEvent("init");
	}

	public static void initReceivers(Context context, Activity activity) {
		AppManager.getInstance().init(contextOf(context, activity));
	}
}
