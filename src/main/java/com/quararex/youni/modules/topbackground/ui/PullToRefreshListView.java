/*
 * Refreshable list view that inflates its header content at construction and adds helpers to set
 * the header's background bitmap and to snap the header back to idle.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.quararex.youni.R;

public class PullToRefreshListView extends RefreshableListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addHeader(R.layout.closet_head);
	}
	
	public final void setHeaderBackground(Bitmap bitmap) {
		headerView.setBackgroundBitmap(bitmap);
	}

	public final void resetHeader() {
		// Unlike collapseHeader, this resets state without posting onRefreshFinished to the
		// listener.
		headerView.animateTo(0);
		forceRefresh = false;
		headerState = 0;
	}
	
}
