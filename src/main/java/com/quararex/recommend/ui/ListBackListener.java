package com.quararex.recommend.ui;

import android.view.View;

final class ListBackListener implements View.OnClickListener {
	private final AppListActivity activity;

	ListBackListener(AppListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
