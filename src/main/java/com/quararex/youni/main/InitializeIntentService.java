/*
 * Restores backed-up local storage on a background worker when it receives the open-initialize
 * action, unless a preference records an earlier restore.
 */
package com.quararex.youni.main;

import android.app.IntentService;
import android.content.Intent;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.BackupRestoreHelper;

public class InitializeIntentService extends IntentService {
	public InitializeIntentService() {
		super("youni_initialize");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("ACTION_YOUNI_OPEN_INITIALIZE".equals(intent.getAction())) {
			final String key = "local_storage_restored";
			final String saved = AppContext.getPreference(key, "false");
			final boolean restored = Boolean.parseBoolean(saved);
			if (!restored) {
				BackupRestoreHelper.restoreAll(AppContextHolder.getAppContext());
				// The flag is set only after restoreAll returns, so a restore that throws is tried
				// again on the next request.
				AppContext.putPreference(key, String.valueOf(true));
			}
		}
	}
}
