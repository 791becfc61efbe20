package com.quararex.youni.wine.modules.awards;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.trade.publish.EditRewardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A post's forward reward: others add to it from the share menu, its author changes it from the detail. */
@RunWith(RobolectricTestRunner.class)
public class WineRewardTest {
	private WineServer server;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	/** The friends' section, with one's own post rewarded with 10, 6 left, 1 a forward. */
	private ListView rewardedPost() throws Exception {
		send(server, "/feed/postText", new JSONObject().put("sdid", "1001").put("content", "Rewarded bottle")
				.put("forwardRewardOutput", new JSONObject().put("totalPrice", 10).put("restPrice", 6)
						.put("perForwardPrice", 1).put("validTimeline", 1)));
		return openFriendsSection();
	}

	/** The help reward screen of that post. */
	private Activity openHelpReward() throws Exception {
		ListView list = rewardedPost();
		Activity main = (Activity) list.getContext();
		itemShowing(list, "Rewarded bottle").findViewById(R.id.btn_retweet).performClick();
		settle();
		// the share menu: view reward, contacts, groups, weibo, then help reward
		main.findViewById(4).performClick();
		settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpRewardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Rewarded bottle", ((com.quararex.youni.wine.model.WineResource) next.getSerializableExtra("wineResource")).content);
		Activity help = Robolectric.buildActivity(HelpRewardActivity.class, next).setup().get();
		TextView left = (TextView) help.findViewById(R.id.publish_reward_left_tv);
		for (int i = 0; i < 50 && !left.getText().toString().equals(help.getString(R.string.wine_help_reward_left, "6")); i++) {
			settle();
		}
		return help;
	}

	@Test
	public void shareMenuOpensTheRewardOfThePost() throws Exception {
		Activity help = openHelpReward();
		// as the feed server tells the reward
		assertEquals("r1", new JSONObject(lastTo(server, "/feed/select_resource_of_reward").text()).getString("resourceId"));
		assertEquals(help.getString(R.string.wine_help_reward_total, "10"),
				((TextView) help.findViewById(R.id.publish_reward_total_tv)).getText().toString());
		assertEquals(help.getString(R.string.wine_help_reward_left, "6"),
				((TextView) help.findViewById(R.id.publish_reward_left_tv)).getText().toString());
		// 6 shares of 1 left, each read by five
		assertEquals("6", ((TextView) help.findViewById(R.id.publish_wine_share_num)).getText().toString());
		assertEquals("30", ((TextView) help.findViewById(R.id.publish_wine_read_num)).getText().toString());
	}

	@Test
	public void addedRewardMustBeAtLeastOneShareAndBelowTenThousand() throws Exception {
		Activity help = openHelpReward();
		EditText add = (EditText) help.findViewById(R.id.wine_publish_reward_add);
		Object[][] cases = {
				{ "", R.string.wine_publish_rewards_help_amout_empty },
				{ "0", R.string.wine_publish_resward_total_error },
				{ "0.5", R.string.wine_publish_resward_total_bigthan_price },
				{ "10000", R.string.wine_publish_rewards_total_overflow },
		};
		for (Object[] c : cases) {
			add.setText((String) c[0]);
			help.findViewById(R.id.wine_publish_confirm_btn).performClick();
			assertEquals((String) c[0], help.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(help.isFinishing());
	}

	/** The author's reward editor, from the post's detail menu. */
	private Activity openEditReward() throws Exception {
		return openEditReward(rewardedPost());
	}

	private Activity openEditReward(ListView list) throws Exception {
		FeedDetailActivity detail = openDetail(list, "Rewarded bottle");
		detail.findViewById(R.id.btn_more).performClick();
		settle();
		// delete, change the reward, cancel the reward
		detail.findViewById(1).performClick();
		settle();
		Intent next = shadowOf(detail).getNextStartedActivity();
		return Robolectric.buildActivity(EditRewardActivity.class, next).setup().get();
	}

	@Test
	public void detailMenuOpensTheRewardEditor() throws Exception {
		Activity edit = openEditReward();
		assertEquals(edit.getString(R.string.wine_edit_reward_total, "10.0"),
				((TextView) edit.findViewById(R.id.publish_reward_total_tv)).getText().toString());
		assertEquals(edit.getString(R.string.wine_edit_reward_left, "6.0"),
				((TextView) edit.findViewById(R.id.publish_reward_left_tv)).getText().toString());
		assertEquals("1.0", ((TextView) edit.findViewById(R.id.wine_publish_reward_price)).getText().toString());
	}

	@Test
	public void changedRewardMustBeAtLeastOneForward() throws Exception {
		Activity edit = openEditReward();
		EditText add = (EditText) edit.findViewById(R.id.wine_publish_reward_add);
		add.setText("0");
		edit.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertEquals(edit.getString(R.string.wine_publish_resward_total_error), ShadowToast.getTextOfLatestToast());
		add.setText("0.5");
		edit.findViewById(R.id.wine_publish_confirm_btn).performClick();
		assertEquals(edit.getString(R.string.rewards_min_total, "1.0"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changedRewardMustBeWholeForwards() throws Exception {
		// forwards of 2 each: 4.01 is two forwards and a cent
		send(server, "/feed/postText", new JSONObject().put("sdid", "1001").put("content", "Rewarded bottle")
				.put("forwardRewardOutput", new JSONObject().put("totalPrice", 10).put("restPrice", 6)
						.put("perForwardPrice", 2).put("validTimeline", 1)));
		Activity edit = openEditReward(openFriendsSection());
		((EditText) edit.findViewById(R.id.wine_publish_reward_add)).setText("4.01");
		edit.findViewById(R.id.wine_publish_confirm_btn).performClick();
		Dialog asked = ShadowDialog.getLatestDialog();
		assertTrue(asked.isShowing());
		assertTrue(contains(asked.getWindow().getDecorView(), edit.getString(R.string.wine_publish_not_divide_exact)));
	}
}
