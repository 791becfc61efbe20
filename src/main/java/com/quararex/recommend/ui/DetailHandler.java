package com.quararex.recommend.ui;

import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.util.ResourceUtil;

/**
 * 0: install the package at msg.obj; 1 and 3: set the button for the app's state again.
 */
final class DetailHandler extends Handler {
	private final AppDetailActivity activity;

	DetailHandler(AppDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0) {
			if (msg.obj != null) {
				ResourceUtil.install(activity, activity, (String) msg.obj, false);
			}
		} else {
			activity.refreshButton();
		}
	}
}
