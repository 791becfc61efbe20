/*
 * Shows a ranking of reward messages with two row layouts: senders with an extra text get the
 * empty layout bound through bindSimple, the rest get the full layout with a place icon for the
 * first three rows. Each row's root view is a TopCountItem, stored as its own tag so a recycled
 * row can be bound again.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.modules.reward.data.RewardMsgData;
import com.quararex.youni.R;

import java.util.ArrayList;

public final class RewardRankAdapter extends BaseRewardAdapter<RewardMsgData> {

	public RewardRankAdapter(Context context, ArrayList<RewardMsgData> list) {
		super(context, list);
	}
	
	@Override
	public final int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so ListView only hands back a
		// recycled row of the same layout and the cast below always fits.
		return 2;
	}
	
	@Override
	public final int getItemViewType(int position) {
		RewardMsgData item = items.get(position);
		// A non-null extra text marks the sender as an empty row, type 1, whatever the name.
		boolean hasName = item.sender.extra != null;
		return hasName ? 1 : 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		RewardMsgData item = items.get(position);
		int viewType = getItemViewType(position);
		TopCountItem convertItem = null;
		if (convertView == null) {
			if (viewType == 0) {
				convertView = inflater.inflate(R.layout.rw_top_count_item, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.rw_top_count_item_empty, parent, false);
			}
			convertItem = (TopCountItem) convertView;
			convertView.setTag(convertItem);
		} else {
			convertItem = (TopCountItem) convertView.getTag();
		}
		if (viewType == 0) {
			// Positions 0, 1 and 2 get the first, second and third place icons; any later row
			// binds null, which clears an icon left on a recycled row.
			Drawable one = null;
			if (position == 0) {
				one = context.getResources().getDrawable(R.drawable.rw_icon_no1);
			} else if (position == 1) {
				one = context.getResources().getDrawable(R.drawable.rw_icon_no2);
			} else if (position == 2) {
				one = context.getResources().getDrawable(R.drawable.rw_icon_no3);
			}
			convertItem.bind(item, one);
		} else {
			convertItem.bindSimple(item);
		}
		return convertItem;
	}
}
