/*
 * Starts the trade confirmation screen for a feed that still has stock, handing over the whole
 * WineResource; a feed with a zero storeCount does nothing, and the user's own feed only gets a
 * toast.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;

public final class BuyClickListener extends BaseWineClickListener {

	public BuyClickListener(WineBaseFragment fragment) {
		super(fragment);
	}
	
	@Override
	protected void onAction(final View view) {
		WineResource feed = (WineResource) view.getTag();
		// A storeCount of 0 ends the click silently; any other value, negatives included, goes on
		// to the ownership check.
		if (feed.storeCount != 0) {
			if(feed.createrSdid.equals(AccountUtils.getNumAccount())){
				Toast.makeText(fragmentRef.get().getActivity(), R.string.can_not_buy_your_self, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(fragmentRef.get().getActivity(), TradeConfirmActivity.class);
			intent.putExtra("PARAM_FEED", feed);
			// FLAG_ACTIVITY_NO_HISTORY keeps the confirmation screen out of the back stack once
			// the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			fragmentRef.get().getActivity().startActivity(intent);
		}
	}
}
