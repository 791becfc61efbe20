/*
 * Rows listing users who shared a resource. Name resolution, divider margins and the container tap
 * that opens the user info page work as in the lover list. A reward line is added when the user
 * has a positive forward reward price, with the price drawn larger and in its own color.
 */
package com.quararex.youni.wine.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;
import com.quararex.youni.wine.storage.SdidNameCache;

public final class ResourceSharerAdapter extends UserListAdapter {

	@Override
	protected final View.OnClickListener getClickListener() {
		return null;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		String username = SdidNameCache.getName(user.sdid, user.nickname);
		if (!TextUtils.isEmpty(username)) {
			holder.nickText.setText(username);
		} else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}
		holder.divider.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
		if (position == getCount() - 1) {
			params.leftMargin = 0;
			params.rightMargin = 0;
		} else {
			params.leftMargin = AppContext.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.wine_user_list_divider_line_left);
			params.rightMargin = AppContext.getInstance().getResources()
					.getDimensionPixelSize(R.dimen.wine_user_list_divider_line_right);

		}

		// A zero or negative price hides the view, so a recycled row does not keep an old price.
		if (user.forwardRewardPrice > 0) {
			holder.rewardPrice.setVisibility(View.VISIBLE);
			String remindString = AppContext.getInstance().getResources().getString(R.string.wine_sharer_reward_price)
					+ "\r\n";
			String curencyString = AppContext.getInstance().getResources().getString(R.string.qp_renmingbi);
			String priceString = String.valueOf(user.forwardRewardPrice);

			// The text is laid out as reward label, line break, price, then currency text.
			String descWithcurrency = remindString + priceString + curencyString;

			// Example: if the label resource is 6 characters, remindString has 8 characters with
			// "\r\n", so a price of 15 spans indices 8 to 10.
			int priceStringStart = remindString.length();
			int priceStringCount = priceString.length();
			float dp = AppContext.getInstance().getResources().getDisplayMetrics().density;
			SpannableStringBuilder style = new SpannableStringBuilder(descWithcurrency);
			style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9600")), priceStringStart, priceStringStart
					+ priceStringCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// AbsoluteSizeSpan takes pixels, so 16 is multiplied by the screen density; a density
			// of 2.0 gives 32 px. With exclusive-exclusive spans, text inserted at either edge
			// stays unstyled.
			style.setSpan(new AbsoluteSizeSpan((int) (16 * dp)), priceStringStart, priceStringCount + priceStringStart,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.rewardPrice.setText(style);
		} else {
			holder.rewardPrice.setVisibility(View.GONE);
		}
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WineUser wineUser = (WineUser) v.getTag();
				if (wineUser == null)
					return;
				switch (v.getId()) {
				case R.id.container:
					Intent intent = new Intent(AppContext.getInstance(), WineUserInfoPageActivity.class);
					// Compares both ids as strings; the user's own row opens the page without
					// extras.
					if (wineUser.sdid != null
							&& !String.valueOf(wineUser.sdid).equals(String.valueOf(AccountUtils.getNumAccount()))) {
						intent.putExtra("user_sdid", wineUser.sdid);
						intent.putExtra("name", wineUser.nickname);
					}
					// Application context start, so the new-task flag is required.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.getInstance().startActivity(intent);
					break;
				}
			}
		});
	}
}
