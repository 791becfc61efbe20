/*
 * Chooses a reward action by who created the tapped feed: the user's own feed queries the rewards
 * it received, a creator passing NameLookup.isValidSdid gets a failure toast, and any other feed
 * opens the reward flow.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.qp.modules.reward.v2.RewardLauncher;

public final class RewardClickListener extends BaseWineClickListener {

	public RewardClickListener(WineBaseFragment fragment) {
		super(fragment);
	}
	
	@Override
	protected void onAction(final View v) {
		WineResource feed = (WineResource) v.getTag();
		// The own-account check runs first, so an own feed is queried even when its sdid would
		// also pass isValidSdid.
		if(feed.createrSdid.equals(AccountUtils.getNumAccount())){
			new RewardLauncher(fragmentRef.get().getActivity()).queryRewards(feed);
		} else if(NameLookup.isValidSdid(feed.createrSdid)) {
			Toast.makeText(fragmentRef.get().getActivity(), fragmentRef.get().getActivity().getString(R.string.pay_failed_official), Toast.LENGTH_SHORT).show();
		} else {
			new RewardLauncher(fragmentRef.get().getActivity()).openRewards(feed);
		}
	}
}
