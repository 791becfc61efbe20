package com.quararex.recommend.ui;

import android.view.View;

final class DetailBackListener implements View.OnClickListener {
	private final AppDetailActivity activity;

	DetailBackListener(AppDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
