package com.quararex.recommend.update;

import android.content.Context;

import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.model.AppInfo;

/**
 * Counts the recommended apps installed in an older version.
 */
public final class UpdateChecker {

	public static int getUpdateCount(Context context) {
		AppManager manager = AppManager.getInstance();
		manager.init(context);
		manager.refreshAppList();
		int count = 0;
		for (AppInfo info : manager.getAppListRef()) {
			info.updateStatus(context);
			if (info.type == 0) {
				count++;
			}
		}
		return count;
	}
}
