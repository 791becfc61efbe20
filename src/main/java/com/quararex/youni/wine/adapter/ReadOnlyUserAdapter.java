/*
 * Read-only variant of WineFriendAdapter. After the parent binding, it removes the photo's click
 * handler and hides the blacklist checkbox, so a row cannot be acted on.
 */
package com.quararex.youni.wine.adapter;

import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.wine.model.WineUser;

public final class ReadOnlyUserAdapter extends WineFriendAdapter {

	private AvatarLoader host;

	public ReadOnlyUserAdapter(AvatarLoader host) {
		super();
		this.host = host;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		super.bindViewHolder(user, holder);
		if (user.blocked) {
			holder.contactIcon.setVisibility(View.VISIBLE);
		} else {
			holder.contactIcon.setVisibility(View.GONE);
		}
		// Clearing the listener on every bind overrides the profile-opening handler that
		// ViewHolder attached when the holder was created.
		holder.photo.setOnClickListener(null);
		holder.blackListCheck.setVisibility(View.GONE);
	}
}
