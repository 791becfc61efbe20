package com.quararex.recommend.update;

import android.content.Context;

import com.quararex.common.task.TaskExecutor;
import com.quararex.recommend.loader.AppListLoader;
import com.quararex.recommend.manager.AppManager;

/**
 * Loads the recommended apps again in the background, so the update count stays current.
 */
public final class UpdateService {

	public static void start(Context context) {
		AppManager.getInstance().init(context);
		TaskExecutor.execute(new AppListLoader(context, null), "recommend_update", true);
	}
}
