/*
 * Rows for recommended users. It shows the blacklist status label and the name line, fills the
 * nick line with a resolved name, and builds the name line from the wine_sbs_recommended_friend
 * format string plus a reason.
 */
package com.quararex.youni.wine.adapter;

import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

public final class RecommendedAdapter extends UserListAdapter {

	@Override
	protected final View.OnClickListener getClickListener() {
		return null;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		holder.blackListStatus.setVisibility(View.VISIBLE);
		holder.nameText.setVisibility(View.VISIBLE);
		String username = NameLookup.getName(user.sdid);
		if (!TextUtils.isEmpty(username)) {
			holder.nickText.setText(username);
		} else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}
		// The reason is resolved with the same lookup used for names, applied to recommendReason.
		// It falls back to displayName and then to the default-name string, and the first
		// non-empty value is inserted into the format.
		String reason = NameLookup.getName(user.recommendReason);
		String text;
		if (!TextUtils.isEmpty(reason)) {
			text = holder.nameText.getContext().getString(R.string.wine_sbs_recommended_friend, reason);
		} else if (!TextUtils.isEmpty(user.displayName)) {
			text = holder.nameText.getContext().getString(R.string.wine_sbs_recommended_friend, user.displayName);
		} else {
			String pseudo_name = holder.nameText.getContext().getString(R.string.wine_default_name);
			text = holder.nameText.getContext().getString(R.string.wine_sbs_recommended_friend, pseudo_name);
		}
		holder.nameText.setText(text);
	}
}
