package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;

/**
 * The pull-up footer of a RefreshableListView: like the header, pulled from below.
 */
public final class RefreshFooter extends RefreshHeader {

	public RefreshFooter(Context context, RefreshableListView listView) {
		super(context, listView);
	}

	@Override
	protected final boolean alignBottom() {
		return false;
	}

	/** Hides the footer and moves the list on to the first item that came in. */
	public final void restoreWithNewItems(int delay) {
		restore(delay);
		listView.smoothScrollBy(getHeight(), 300);
		if (callback != null) {
			callback.checkBottom();
		}
	}
}
