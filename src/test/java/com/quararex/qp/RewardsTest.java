package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.reward.v2.RewardLauncher;
import com.quararex.qp.modules.reward.v2.RewardSender;
import com.quararex.qp.modules.reward.v2.RewardsActivity;
import com.quararex.qp.modules.sendmoney.MoneyProviderContract;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.activities.QpSpreadAuthPasswordActivity;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.stubserver.WineServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.ViewTexts;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.awards.HelpRewardActivity;
import com.quararex.youni.wine.modules.timeline.ShareProgressDialog;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.trade.publish.EditRewardActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Rewards, as a wine post's reward button opens them. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends WalletTestBase {

	/**
	 * Rewarding a post names its author; an amount typed on the reward pad is paid under the
	 * password to the author through the reward's bill, which is settled, and the reward is
	 * posted as a comment on the post.
	 */
	@Test
	public void rewardIsPaidAndPostedAsComment() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139041", "", "100041");
		server.setBalance(MOBILE, "20");
		WineServer feeds = WineServer.start();
		try {
			// one host for the app: the gateway, which hands the feed's calls on
			System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
			server.passOthersTo(feeds.url(""));
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100041").put("content", "Rare red"));
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			WineResource feed = new WineResource();
			feed.resourceId = feeds.postIds().get(0);
			feed.createrSdid = "100041";
			feed.setCreaterName("Ann");
			new RewardLauncher(host).openRewards(feed);
			ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class,
					shadowOf(host).getNextStartedActivity()).setup();
			RewardsActivity rewards = controller.get();
			assertEquals(rewards.getString(R.string.rw_rewards_to_name_prefix) + "Ann",
					((TextView) rewards.findViewById(R.id.rewards_top_line1)).getText().toString());
			waitFor(() -> rewards.maxAmount != null);
			rewards.findViewById(R.id.rw_key_2).performClick();
			rewards.findViewById(R.id.rw_pay_btn).performClick();
			// The wallet was last seen paying without its password: the gateway asks for it (19988).
			waitFor(() -> rewards.getSupportFragmentManager().findFragmentByTag(PasswordFragment.class.getName()) != null);
			PasswordFragment password = (PasswordFragment) rewards.getSupportFragmentManager()
					.findFragmentByTag(PasswordFragment.class.getName());
			List<Point> pattern = new ArrayList<Point>();
			for (int cell : new int[] { 0, 1, 2, 5, 8 }) {
				pattern.add(new Point(cell % 3, cell / 3));
			}
			password.onPatternDetected(pattern);
			waitFor(() -> rewards.isFinishing());
			assertEquals("18.00", server.getBalance(MOBILE));
			assertEquals("2.00", server.getBalance("13900139041"));
			RewardSender sender = ReflectionHelpers.getField(rewards, "sender");
			waitFor(() -> "2".equals(server.getBatch(sender.spreadClient.batchId)[3]));
			assertEquals("2", server.getBatch(sender.spreadClient.batchId)[3]);
			waitFor(() -> feeds.requests().stream().anyMatch(r -> r.path.equals("/feed/comment")));
			JSONObject comment = new JSONObject(WineTestSupport.lastTo(feeds, "/feed/comment").text());
			assertEquals(2, comment.getInt("type"));
			assertEquals(100041L, comment.getLong("toSdid"));
			controller.pause().stop().destroy();
		} finally {
			feeds.stop();
		}
	}

	/**
	 * A reward added to one's post (its share menu's help reward on the timeline, pricing a post
	 * that has none) is held from the balance under the password, and the timeline shows the
	 * post's new total at once; reopened, the timeline shows it too: the post's share menu
	 * leads its author to the reward and its change, which holds the new whole in place of the old,
	 * and the post's total follows.
	 */
	@Test
	public void rewardIsAddedToAPostThenChanged() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "20");
		WineServer feeds = WineServer.start();
		Intent[] told = new Intent[1];
		BroadcastReceiver total = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = intent;
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(total, new IntentFilter("action_modify_forward_reward_total"));
		try {
			ListView timeline = timelineWithPost(feeds, "Cellar tour");
			Activity help = helpReward(timeline, "Cellar tour");
			((EditText) help.findViewById(R.id.wine_help_reward_price)).setText("1");
			((EditText) help.findViewById(R.id.wine_publish_reward_add)).setText("4");
			pay(help, help.findViewById(R.id.wine_publish_confirm_btn));
			assertEquals("16.00", server.getBalance(MOBILE));
			WineTestSupport.settle();
			assertTrue(WineTestSupport.shows(timeline, help.getString(R.string.share_with_money, "1.0", "4.0")));

			// reopened and pulled down, the timeline brings the post with the total its payers hold for it
			ListView list = WineTestSupport.openFriendsSection();
			WineTestSupport.pullDown(list);
			WineMainActivity main = (WineMainActivity) list.getContext();
			WineTestSupport.itemShowing(list, "Cellar tour").findViewById(R.id.btn_retweet).performClick();
			WineTestSupport.settle();
			ViewTexts.find(main.getWindow().getDecorView(), main.getString(R.string.view_money_share)).performClick();
			WineTestSupport.settle();
			Dialog reward = ((ShareProgressDialog) main.getSupportFragmentManager()
					.findFragmentByTag(ShareProgressDialog.class.getName())).getDialog();
			assertEquals("¥ 4.0", ((TextView) reward.findViewById(R.id.host_total)).getText().toString());
			reward.findViewById(R.id.btn_action).performClick();
			Intent change = shadowOf(main).getNextStartedActivity();
			assertEquals(EditRewardActivity.class.getName(), change.getComponent().getClassName());
			Activity edit = Robolectric.buildActivity(EditRewardActivity.class, change).setup().get();
			((EditText) edit.findViewById(R.id.wine_publish_reward_add)).setText("2");
			pay(edit, edit.findViewById(R.id.wine_publish_confirm_btn));
			assertEquals("14.00", server.getBalance(MOBILE));
			assertEquals(6f, told[0].getFloatExtra("amount", 0), 0);
		} finally {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(total);
			feeds.stop();
		}
	}

	/** A help reward above the balance asks to top up, and no password is asked for. */
	@Test
	public void helpRewardAboveTheBalanceAsksToTopUp() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "1");
		WineServer feeds = WineServer.start();
		try {
			Activity help = helpReward(timelineWithPost(feeds, "Cellar tour"), "Cellar tour");
			waitFor(() -> "1.00".equals(((TextView) help.findViewById(R.id.qp_balance)).getText().toString()));
			((EditText) help.findViewById(R.id.wine_help_reward_price)).setText("1");
			((EditText) help.findViewById(R.id.wine_publish_reward_add)).setText("4");
			help.findViewById(R.id.wine_publish_confirm_btn).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(WalletPasswordTest.dialogShows(help.getString(R.string.qp_banlance_lack_msg)));
			assertEquals(null, shadowOf(help).getNextStartedActivity());
			assertEquals("1.00", server.getBalance(MOBILE));
		} finally {
			feeds.stop();
		}
	}

	/** The timeline's friends' section, showing one's post (shown on the timeline, without a reward yet). */
	private ListView timelineWithPost(WineServer feeds, String text) throws Exception {
		// one host for the app: the gateway, which hands the feed's calls on
		System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
		server.passOthersTo(feeds.url(""));
		WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100001").put("content", text)
				.put("forwardRewardOutput", new JSONObject().put("validTimeline", 1)));
		activity.getSharedPreferences("wine_settings", 0).edit().putBoolean("is_setup", true).commit();
		PersonInfoManager.updateNickName("Wine fan", false);
		return WineTestSupport.openFriendsSection();
	}

	/** The post's help reward screen, from its share menu, once the reward's price can be typed. */
	private static Activity helpReward(ListView timeline, String text) throws Exception {
		Activity main = (Activity) timeline.getContext();
		WineTestSupport.itemShowing(timeline, text).findViewById(R.id.btn_retweet).performClick();
		WineTestSupport.settle();
		// the share menu: retweet, contacts, groups, weibo, then help reward
		main.findViewById(4).performClick();
		WineTestSupport.settle();
		Activity help = Robolectric.buildActivity(HelpRewardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> help.findViewById(R.id.wine_help_reward_price).isEnabled());
		return help;
	}

	/** Confirms a reward screen, draws the password on the screen it opens, and waits for the reward to be made. */
	private static void pay(Activity screen, View confirm) throws Exception {
		Intent ask = click(screen, confirm);
		FragmentActivity password = (FragmentActivity) Robolectric.buildActivity(QpSpreadAuthPasswordActivity.class, ask).setup().get();
		draw(password, 0, 1, 2, 5, 8);
		waitFor(() -> password.isFinishing());
		shadowOf(screen).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
		waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** A reward above the balance sends nothing: a deposit is offered instead. */
	@Test
	public void rewardAboveTheBalanceOffersADeposit() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139042", "", "100042");
		server.setBalance(MOBILE, "1");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WineResource feed = new WineResource();
		feed.resourceId = "r42";
		feed.createrSdid = "100042";
		new RewardLauncher(host).openRewards(feed);
		ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class,
				shadowOf(host).getNextStartedActivity()).setup();
		RewardsActivity rewards = controller.get();
		waitFor(() -> rewards.maxAmount != null);
		rewards.findViewById(R.id.rw_key_5).performClick();
		rewards.findViewById(R.id.rw_pay_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(WalletPasswordTest.dialogShows("账户余额不足，立即充值？"));
		assertEquals(null, ReflectionHelpers.getField(rewards, "sender"));
		assertEquals("1.00", server.getBalance(MOBILE));
		controller.pause().stop().destroy();
	}

	/**
	 * The reward screen's gift slots show the gifts bundled with the app, by their prices, and a picked
	 * one's name; once the gift server has a newer package, the gift list brings it, and the slots show it
	 * in place of the bundled gifts.
	 */
	@Test
	public void giftsAreBundledThenReplacedByTheServersPackage() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139043", "", "100043");
		// a registered user's start of the main screen installs the bundled gifts, then asks the gift server
		// for a newer package, which it has none of yet (the start reads this app's wizard version, not an
		// earlier test's app's)
		AppContext.putPreference("first_open", "false");
		activity.getSharedPreferences("ui", 0).edit().putInt("wizard_version", 7).commit();
		RegisterManager earlier = RegisterManager.getInstance();
		ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));
		try {
			Robolectric.buildActivity(YouniActivity.class).setup();
			waitFor(() -> giftsStored() == 4);
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
		}
		WineResource feed = new WineResource();
		feed.resourceId = "r43";
		feed.createrSdid = "100043";
		RewardsActivity rewards = openRewards(feed);
		waitFor(() -> giftSlots(rewards).startsWith("[￥"));
		assertEquals("[￥10, ￥5, ￥2, ￥1]", giftSlots(rewards));
		rewards.findViewById(R.id.rewards_gift1).performClick();
		assertEquals("红酒:10", ((TextView) rewards.findViewById(R.id.selected_gift_name)).getText().toString());

		server.putGift(2, 5, "Tea", "3");
		server.putGift(2, 6, "Beer", "4");
		boolean[] changed = new boolean[1];
		BroadcastReceiver gifts = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changed[0] = true;
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(gifts, new IntentFilter("action_gift_info_changed"));
		rewards.findViewById(R.id.rewards_gift_more).performClick();
		waitFor(() -> changed[0] && WineTestSupport.contains(rewards.findViewById(R.id.qp_gift_gridview), "Beer"));
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(gifts);
		assertTrue(WineTestSupport.contains(rewards.findViewById(R.id.qp_gift_gridview), "Tea"));
		assertTrue(!WineTestSupport.contains(rewards.findViewById(R.id.qp_gift_gridview), "红酒"));
		RewardsActivity again = openRewards(feed);
		waitFor(() -> giftSlots(again).startsWith("[￥"));
		assertEquals("[￥4, ￥3, , ]", giftSlots(again));
	}

	/** The reward screen for a post, as its reward button opens it. */
	private static RewardsActivity openRewards(WineResource feed) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new RewardLauncher(host).openRewards(feed);
		return Robolectric.buildActivity(RewardsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** The gifts the app keeps. */
	private static int giftsStored() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MoneyProviderContract.GiftColumns.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** The prices the reward screen's four gift slots show. */
	private static String giftSlots(RewardsActivity rewards) {
		List<String> prices = new ArrayList<String>();
		for (int slot : new int[] { R.id.rewards_gift1, R.id.rewards_gift2, R.id.rewards_gift3, R.id.rewards_gift4 }) {
			prices.add(((TextView) rewards.findViewById(slot).findViewById(R.id.rewards_gift_price)).getText().toString());
		}
		return prices.toString();
	}

	/**
	 * The author of a post that two others rewarded sees the count on the timeline's reward button, and
	 * behind it the rewarders ranked by amount, the third rank vacant, and the post's total.
	 */
	@Test
	public void postsRewardersAreRankedByAmount() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139041", "", "100041");
		server.addUser("13900139042", "", "100042");
		server.setBalance("13900139041", "10");
		server.setBalance("13900139042", "10");
		WineServer feeds = WineServer.start();
		try {
			System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
			server.passOthersTo(feeds.url(""));
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100001").put("content", "Cellar tour"));
			String post = feeds.postIds().get(0);
			// each reward, as the other phones send it: paid to the author, then posted as a reward comment
			server.reward("13900139041", MOBILE, post, "2");
			server.reward("13900139042", MOBILE, post, "5");
			for (String sdid : new String[] { "100041", "100042" }) {
				WineTestSupport.send(feeds, "/feed/comment", new JSONObject().put("sdid", sdid).put("resourceId", post).put("type", 2)
						.put("content", "reward"));
			}
			WineTestSupport.setUpScreens();
			ListView timeline = WineTestSupport.openFriendsSection();
			View item = WineTestSupport.itemShowing(timeline, "Cellar tour");
			assertEquals("2", ((TextView) item.findViewById(R.id.text_pay)).getText().toString());
			item.findViewById(R.id.btn_pay).performClick();
			RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class,
					shadowOf((Activity) timeline.getContext()).getNextStartedActivity()).setup().get();
			waitFor(() -> rewards.listView.getAdapter().getCount() == 3);
			ListView ranks = rewards.listView;
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < ranks.getAdapter().getCount(); i++) {
				View row = ranks.getAdapter().getView(i, null, ranks);
				TextView name = (TextView) row.findViewById(R.id.top_from_name);
				shown.add((name == null ? "" : name.getText().toString().trim() + " ")
						+ ((TextView) row.findViewById(R.id.rewards_price_desc)).getText());
			}
			assertEquals("[13900139042 5.0, 13900139041 2.0, 第三名暂时空缺]", shown.toString());
			assertEquals(rewards.getString(R.string.current_rewards_amount_v2) + "7.0" + rewards.getString(R.string.qp_money_unit),
					((TextView) rewards.findViewById(R.id.rewards_top_line2)).getText().toString());
		} finally {
			feeds.stop();
		}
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

	/** A floating reward has no price of a share: more is added to it by its total alone. */
	@Test
	public void floatingRewardIsAddedToWithoutAPrice() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "20");
		WineServer feeds = WineServer.start();
		try {
			ListView timeline = timelineWithPost(feeds, "Cellar tour");
			// an earlier random reward made the post's reward floating
			WineTestSupport.send(feeds, "/feed/boost_resource", new JSONObject().put("resourceId", "r1").put("perForwardPrice", 0).put("priceType", 2));
			Activity main = (Activity) timeline.getContext();
			WineTestSupport.itemShowing(timeline, "Cellar tour").findViewById(R.id.btn_retweet).performClick();
			WineTestSupport.settle();
			main.findViewById(4).performClick();
			WineTestSupport.settle();
			Activity help = Robolectric.buildActivity(HelpRewardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			waitFor(() -> "20.00".equals(((TextView) help.findViewById(R.id.qp_balance)).getText().toString()));
			WineTestSupport.settle();
			((EditText) help.findViewById(R.id.wine_publish_reward_add)).setText("4");
			pay(help, help.findViewById(R.id.wine_publish_confirm_btn));
			assertEquals("16.00", server.getBalance(MOBILE));
		} finally {
			feeds.stop();
		}
	}
}
