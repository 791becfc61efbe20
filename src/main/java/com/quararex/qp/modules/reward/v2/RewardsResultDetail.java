/*
 * Hosts a RewardsResultFragment, filling the whole content area, for the RewardMessage passed in
 * the extra_rewardmsgdata extra.
 */
package com.quararex.qp.modules.reward.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.quararex.qp.modules.reward.RewardMessage;

public class RewardsResultDetail extends FragmentActivity {

	@Override
	protected void onCreate(Bundle ele) {
		super.onCreate(ele);
		Intent intent = getIntent();

		// The extra must hold a RewardMessage; the fragment gets it through its own arguments.
		RewardMessage rewardMsg = (RewardMessage) intent
				.getSerializableExtra("extra_rewardmsgdata");

		RewardsResultFragment frag = RewardsResultFragment.newInstance(rewardMsg);
		FragmentManager manager = getSupportFragmentManager();
		
		// Adds the fragment on first create only; after recreation the restored one is kept.
		if (ele == null) {
			manager.beginTransaction().add(android.R.id.content, frag).commit();
		}
	}
	
}
