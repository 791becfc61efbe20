package com.quararex.recommend.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens the recommended app list.
 */
final class TestButtonListener implements View.OnClickListener {
	private final TestActivity activity;

	TestButtonListener(TestActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.startActivity(new Intent(activity, AppListActivity.class));
	}
}
