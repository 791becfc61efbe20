package com.quararex.recommend.ui;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
	private final DownloadActivity activity;

	BackButtonListener(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
