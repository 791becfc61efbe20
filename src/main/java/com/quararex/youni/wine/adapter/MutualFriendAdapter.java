/*
 * User list rows for mutual friends. It hides the blacklist status label, shows a resolved display
 * name, and supplies no listener for the row buttons.
 */
package com.quararex.youni.wine.adapter;

import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

public final class MutualFriendAdapter extends UserListAdapter {

	@Override
	protected final View.OnClickListener getClickListener() {
		return null;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		holder.blackListStatus.setVisibility(View.GONE);
		// Name order is the lookup by sdid, then the user's nickname, then the default-name string
		// resource; TextUtils.isEmpty treats both null and "" as missing.
		String username = NameLookup.getName(user.sdid);
		if (!TextUtils.isEmpty(username)) {
			holder.nickText.setText(username);
		} else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}
	}

}
