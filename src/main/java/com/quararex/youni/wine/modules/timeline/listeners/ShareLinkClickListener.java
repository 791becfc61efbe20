/*
 * Opens the web share page for a tapped feed, building the address by appending its resourceId as
 * the id query parameter; views with no tag are ignored.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.view.View;

import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.model.WineResource;

public final class ShareLinkClickListener implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		if (v.getTag() != null) {
			final WineResource feed = (WineResource) v.getTag();
			String url = "http://share.example/s/tui?id=" + feed.resourceId;
			ViewUtils.openUrl(v.getContext(), url);
		}
	}
}
