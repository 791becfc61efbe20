package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.manager.AppManager;

/**
 * 0: show the download records as they are now.
 */
final class RefreshHandler extends Handler {
	private final DownloadActivity activity;

	RefreshHandler(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0 && activity.downloadAdapter != null) {
			activity.downloadAdapter.setData(AppManager.getInstance().downloadRecords.loadAll());
		}
	}
}
