package com.quararex.recommend.ui;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	private final DownloadActivity activity;

	ButtonClickListener(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
