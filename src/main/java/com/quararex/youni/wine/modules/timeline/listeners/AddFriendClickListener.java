/*
 * Opens the card-exchange screen for the author of a tapped feed, passing the creator's sdid and a
 * friend flag of 1; a view with no tag only writes a debug log.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.model.WineResource;

public final class AddFriendClickListener implements View.OnClickListener {

	private final String logTag = "WineAddFriendListener";
	
	@Override
	public final void onClick(View v) {
		DebugLog.log();
		if (v.getTag() != null) {
			// Any non-null tag must be a WineResource, or the cast throws ClassCastException.
			final WineResource feed = (WineResource) v.getTag();
			Intent intent = new Intent(v.getContext(), WineExchangeCard.class);
			intent.putExtra("exchange_wine_friend_sdid", feed.createrSdid);
			intent.putExtra("exchange_wine_friend", 1);
			v.getContext().startActivity(intent);
		} else {
			DebugLog.log();
		}
	}
}
