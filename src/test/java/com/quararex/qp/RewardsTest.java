package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.reward.v2.RewardLauncher;
import com.quararex.qp.modules.reward.v2.RewardsActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rewards, as a wine post's reward button opens them. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	/** Rewarding a post names its author and offers the amount input. */
	@Test
	public void rewardNamesTheAuthor() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WineResource feed = new WineResource();
		feed.resourceId = "r1";
		feed.createrSdid = "10001";
		feed.setCreaterName("Ann");
		new RewardLauncher(host).openRewards(feed);
		Intent open = shadowOf(host).getNextStartedActivity();
		RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class, open).setup().get();
		assertEquals(rewards.getString(R.string.rw_rewards_to_name_prefix) + "Ann",
				((TextView) rewards.findViewById(R.id.rewards_top_line1)).getText().toString());
	}

	/** While the wallet still needs its pattern password, rewarding first opens setting it. */
	@Test
	public void rewardFirstSetsThePassword() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		QpPrefs.putBoolean("qp_need_pattern_lock", true);
		new RewardLauncher(host).openRewards(new WineResource());
		Intent open = shadowOf(host).getNextStartedActivity();
		QpSetPasswordActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, open).setup().get();
		assertTrue(set.getSupportFragmentManager().findFragmentById(R.id.content) instanceof QpPasswordFragment);
		assertEquals("设置钱包密码", open.getStringExtra("title"));
	}
}
