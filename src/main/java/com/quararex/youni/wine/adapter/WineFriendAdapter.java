/*
 * Friend rows. The name comes from SdidNameCache with an empty default, then the nickname, then
 * the default-name string. The contact icon marks blocked users, and the blacklist checkbox is
 * tagged with its user and checked when the user appears in the blackers list. The checkbox
 * container itself is hidden.
 */
package com.quararex.youni.wine.adapter;

import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.userlist.ServerSettings;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.util.ArrayList;

public class WineFriendAdapter extends UserListAdapter {

	/**
	 * Matched per row by building a Blacker from the user's phone and sdid and relying on
	 * Blacker.equals.
	 */
	private ArrayList<ServerSettings.Blacker> blackers;

	private View.OnClickListener clickListener = null;

	@Override
	protected final View.OnClickListener getClickListener() {
		return clickListener;
	}

	@Override
	protected void bindViewHolder(WineUser user, ViewHolder holder) {
		String username = SdidNameCache.getName(user.sdid, "");
		if (!TextUtils.isEmpty(username))
			holder.nickText.setText(username);
		else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}

		if (user.blocked) {
			holder.contactIcon.setVisibility(View.VISIBLE);
		} else {
			holder.contactIcon.setVisibility(View.GONE);
		}

		holder.blackListCheckContainer.setVisibility(View.GONE);
		holder.blackListCheck.setTag(user);

		// A null list means unchecked, and the state is set explicitly on every bind so recycled
		// rows do not keep a stale check.
		if (blackers != null) {
			if (blackers.contains(new ServerSettings.Blacker(user.phone, user.sdid))) {
				holder.blackListCheck.setChecked(true);
			} else {
				holder.blackListCheck.setChecked(false);
			}
		} else {
			holder.blackListCheck.setChecked(false);
		}

	}

	/**
	 * Stores the list by reference and does not refresh; rows pick it up on their next bind.
	 */
	public final void setBlackers(ArrayList<ServerSettings.Blacker> blackers) {
		this.blackers = blackers;
	}

}
