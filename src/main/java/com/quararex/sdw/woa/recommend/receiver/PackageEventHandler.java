package com.quararex.sdw.woa.recommend.receiver;

import android.content.Context;

import com.quararex.sdw.woa.recommend.PublicSoftWareListActivity;
import com.quararex.sdw.woa.recommend.SoftWareDetailActivity;

/**
 * An app was installed or removed: the open list and detail screens show the new states.
 */
final class PackageEventHandler implements PackageChangeListener {
	private final Context context;

	PackageEventHandler(Context context) {
		this.context = context;
	}

	private void refresh() {
		if (PublicSoftWareListActivity.current != null) {
			PublicSoftWareListActivity.current.refreshList();
		}
		if (SoftWareDetailActivity.current != null) {
			try {
				SoftWareDetailActivity.current.refreshState();
			} catch (NullPointerException e) {
				// the details are not loaded yet; they are resolved when they arrive
			}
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
