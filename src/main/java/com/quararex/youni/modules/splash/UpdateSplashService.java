/*
 * Handles each start on the IntentService worker thread. It clears stale caches, then fetches a
 * new splash ad unless a fetch succeeded within the last 24 hours.
 */
package com.quararex.youni.modules.splash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quararex.youni.wine.modules.timeline.utils.CacheCleaner;

public class UpdateSplashService extends IntentService {

	public UpdateSplashService() {
		super("UPDATE_SPLASH_SERVICE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CacheCleaner.clearStaleCaches();

		// 检查距离上一次激活是否超过1天，如果没有就不去获取
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"splash_setting", Context.MODE_PRIVATE);
		long lastActiveTime = prefs.getLong("last_active_time", 0);
		// E.g. a success 23 hours ago skips the fetch. last_active_time changes only on success,
		// so a failed fetch is tried again on the next start.
		if (System.currentTimeMillis() - lastActiveTime < 24 * 60 * 60 * 1000L) {
			return;
		}

		// 获取最新广告信息
		SplashAdFetcher adFetcher = new SplashAdFetcher(this);
		boolean success = adFetcher.fetch();
		if (success) {
			SharedPreferences.Editor edit = getApplicationContext()
					.getSharedPreferences("splash_setting", Context.MODE_PRIVATE).edit();
			edit.putLong("last_active_time", System.currentTimeMillis());
			edit.commit();
		}
	}

}
