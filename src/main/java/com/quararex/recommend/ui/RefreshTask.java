package com.quararex.recommend.ui;

/**
 * Refreshes the download list every two seconds while the screen is open.
 */
final class RefreshTask implements Runnable {
	private final DownloadActivity activity;

	RefreshTask(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!activity.isFinishing()) {
			activity.refreshList();
			activity.handler.postDelayed(this, 2000);
		}
	}
}
