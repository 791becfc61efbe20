/*
 * Rows listing users linked to a resource. Each row resolves a name through SdidNameCache with the
 * nickname as the default, and the divider margins are adjusted so the last row's divider runs
 * full width. Tapping the row container opens the user info page.
 */
package com.quararex.youni.wine.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;
import com.quararex.youni.wine.storage.SdidNameCache;

public final class ResourceLoverAdapter extends UserListAdapter {

	@Override
	protected final View.OnClickListener getClickListener() {
		return null;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		// The nickname is passed as the cache default, and the checks below still fall back to the
		// nickname and then to the default-name string if the result is empty.
		String username = SdidNameCache.getName(user.sdid, user.nickname);
		if (!TextUtils.isEmpty(username)) {
			holder.nickText.setText(username);
		} else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}
		holder.divider.setVisibility(View.VISIBLE);

		// The cast requires the divider's parent to be a RelativeLayout; the margins are changed
		// in place on those params.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
		// position is the field that getView sets just before calling bindViewHolder, so it names
		// the row being bound; with 4 users, row 3 gets zero margins.
		if (position == getCount() - 1) {
			params.leftMargin = 0;
			params.rightMargin = 0;

		} else {
			params.leftMargin = AppContext.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.wine_user_list_divider_line_left);
			params.rightMargin = AppContext.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.wine_user_list_divider_line_right);

		}

		// A new listener is made on each bind. It reads the user from the container tag that
		// getView set, not from the bound user.
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WineUser wineUser = (WineUser) v.getTag();
				if (wineUser == null)
					return;
				switch (v.getId()) {
				case R.id.container:
					Intent intent = new Intent(AppContext.getInstance(), WineUserInfoPageActivity.class);
					// Both ids are compared as strings. The current user's own row, or a null
					// sdid, starts the page without the id and name extras.
					if (wineUser.sdid != null && !String.valueOf(wineUser.sdid).equals(String.valueOf(AccountUtils.getNumAccount()))) {
						intent.putExtra("user_sdid", wineUser.sdid);
						intent.putExtra("name", wineUser.nickname);
					}
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.getInstance().startActivity(intent);
					break;
				}
			}
		});
	}
}
