package com.quararex.recommend.receiver;

import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

/**
 * An app was installed or removed: the open list and detail screens show the new states.
 */
final class PackageListenerImpl implements PackageListener {

	private void refresh() {
		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().showList();
		}
		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshButton();
		}
	}

	@Override
	public final void onPackageAdded() {
		refresh();
	}

	@Override
	public final void onPackageRemoved() {
		refresh();
	}
}
