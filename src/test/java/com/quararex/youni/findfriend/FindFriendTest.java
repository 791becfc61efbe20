package com.quararex.youni.findfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.SeekBar;

import com.quararex.stubserver.ApiServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.modules.minipage.MinipageMutualFriendsActivity;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.modules.exchange.WineExchangeCardTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The friend finder: its settings, kept on the friend server, and requests between accounts, pushed to their targets. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/** This phone's account (13900000031), online. */
	private OnlineAccount online;
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		online = new OnlineAccount("13900000031", "100031");
		api = online.api;
	}

	@After
	public void tearDown() {
		online.close();
		// the app's settings stay cached for later tests otherwise
		ReflectionHelpers.setStaticField(AppContext.class, "preferences", null);
	}

	@Test
	public void thresholdChosenOnTheScreenIsKeptByTheServerAndReadBackOnTheNextVisit() throws Exception {
		ArchiveHelper.putIntPref(app, "pref_mutual_friends_count_exchanged_card", -1);
		SettingsFRActivity settings = Robolectric.buildActivity(SettingsFRActivity.class).setup().get();
		// the first visit asks the server (none kept yet: 0)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ArchiveHelper.getIntPref(app, "pref_mutual_friends_count_exchanged_card", -1) == 0;
			}
		});
		settings.findViewById(R.id.item_mutil_friends_counts_setting).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.settings_vibrator_seekBar)).setProgress(7);
		dialog.getButton(YNAlertDialog.BUTTON_POSITIVE).performClick();
		settings.findViewById(R.id.item_agree_all).performClick();
		settings.findViewById(R.id.back).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "7".equals(form("/friend/settingsync", "mutual_count")) && "true".equals(api.getClientSetting("wineFriendAllow"));
			}
		});

		// not kept on the phone: the next visit asks the server
		ArchiveHelper.putIntPref(app, "pref_mutual_friends_count_exchanged_card", -1);
		final SettingsFRActivity again = Robolectric.buildActivity(SettingsFRActivity.class).setup().get();
		final String shown = app.getString(R.string.fr_settings_mutil_friends_mini_count, "7");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				EditText count = (EditText) again.findViewById(R.id.item_mutil_friends_counts_setting).findViewById(R.id.info);
				return shown.equals(String.valueOf(count.getHint()));
			}
		});
	}

	@Test
	public void agreeAllIsRefusedOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ArchiveHelper.putIntPref(app, "pref_mutual_friends_count_exchanged_card", 3);
		SettingsFRActivity settings = Robolectric.buildActivity(SettingsFRActivity.class).setup().get();
		settings.findViewById(R.id.item_agree_all).performClick();
		assertEquals(app.getString(R.string.update_network_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ArchiveHelper.isSettingEnabled("friend_assit_wine_agree_all"));
	}

	/** Another account's friend request and card exchange come as the server's pushes and are kept as the friend assistant's request rows. */
	@Test
	public void anotherAccountsFriendRequestAndCardExchangeShowAsRequestRows() throws Throwable {
		ask("13900000032", "/friend/request", "Hi, it's Li", null);
		ask("13900000032", "/exchange/request", "My card", "[{\"name\":\"Li\"}]");
		JSONObject friend = new JSONObject(requestRow(10)[1]);
		// the push names the sender by the number encrypted as the app encrypts it
		assertEquals("13900000032", FriendRequests.decrypt(friend.getString("pn")));
		assertEquals("Hi, it's Li", friend.getString("ct"));
		JSONObject card = new JSONObject(requestRow(40)[1]);
		assertEquals("Li", card.getString("dn"));
		assertEquals("My card", card.getString("ct"));
	}

	@Test
	public void ignoringAFriendRequestAnswersItOnTheServerOnce() throws Throwable {
		String sender = FriendRequests.encrypt("13900000032");
		String me = FriendRequests.encrypt("13900000031");
		Intent card = received("13900000032", "Li", "/friend/request", 10);
		assertTrue(api.isPending("/friend/", sender, me));

		final Activity first = Robolectric.buildActivity(MinipageMutualFriendsActivity.class, card).setup().get();
		first.findViewById(R.id.btn_ignore).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.isFinishing();
			}
		});
		assertFalse(api.isPending("/friend/", sender, me));
		assertEquals(app.getString(R.string.fr_msg_ignored), ShadowToast.getTextOfLatestToast());

		// answered already: the server refuses, and the card stays
		final Activity again = Robolectric.buildActivity(MinipageMutualFriendsActivity.class, card).setup().get();
		again.findViewById(R.id.btn_ignore).performClick();
		final String refused = app.getString(R.string.fr_result_error);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(again.isFinishing());
	}

	@Test
	public void cardExchangeSentFromAContactsWallWaitsForItsTarget() throws Throwable {
		// this account sends its card from the wall of the contact 13900000033
		Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class,
				new Intent(app, UserInfoWallActivity.class).putExtra("name", "Wang").putExtra("mobile", "13900000033")).setup().get();
		wall.findViewById(R.id.btn_exchange_card).performClick();
		final Activity sending = Robolectric.buildActivity(WineExchangeCard.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		WineExchangeCardTest.fill(sending);
		sending.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sending.isFinishing();
			}
		});
		assertTrue(api.isPending("/exchange/", FriendRequests.encrypt("13900000031"), FriendRequests.encrypt("13900000033")));
	}

	/** Another account's card exchange, agreed from its row, is answered on the server once. */
	@Test
	public void agreeingAReceivedCardExchangeAnswersItOnce() throws Throwable {
		String sender = FriendRequests.encrypt("13900000034");
		Intent request = received("13900000034", "Zhao", "/exchange/request", 40);
		assertTrue(api.isPending("/exchange/", sender, FriendRequests.encrypt("13900000031")));
		ActivityController<MinipageMutualFriendsActivity> screen = Robolectric.buildActivity(MinipageMutualFriendsActivity.class,
				request).setup();
		final Activity card = screen.get();
		card.findViewById(R.id.btn_add_friend).performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(YNAlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return card.isFinishing();
			}
		});
		assertEquals("agree", form("/exchange/response", "op"));
		assertFalse(api.isPending("/exchange/", sender, FriendRequests.encrypt("13900000031")));
		assertEquals(app.getString(R.string.fr_msg_request_already_send), ShadowToast.getTextOfLatestToast());
		Intent told = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.quararex.youni.action.exchangeCard".equals(sent.getAction())) {
				told = sent;
			}
		}
		assertTrue(told.getBooleanExtra("exchange_card_agree", false));
		assertEquals(sender, told.getStringArrayExtra("number")[0]);
		screen.pause().stop().destroy();

		// answered already: a second agree is refused and the card stays
		final Activity again = Robolectric.buildActivity(MinipageMutualFriendsActivity.class, request).setup().get();
		again.findViewById(R.id.btn_add_friend).performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(YNAlertDialog.BUTTON_POSITIVE).performClick();
		final String refused = app.getString(R.string.fr_result_error);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(again.isFinishing());
	}

	/**
	 * The number's friend request or card exchange (path) to this account, sent by its client; the
	 * request row (of that kind) the push leaves, opened as MutualFriendsLoader opens it.
	 */
	private Intent received(String phone, String name, String path, int kind) throws Throwable {
		ask(phone, path, "Hello", null);
		String[] row = requestRow(kind);
		return new Intent(app, MinipageMutualFriendsActivity.class).putExtra("exchange_card_ask_mutual_friends", true)
				.putExtra("exchange_card_name", name).putExtra("exchange_card_phone", phone)
				.putParcelableArrayListExtra("extra_mutual_friendslist", new ArrayList<Parcelable>())
				.putExtra("exchange_card_messageitem", new String[] { row[0], "card_exchange", row[1] });
	}

	/** A request from another account's client to this one (its account and target encrypted as the app encrypts them). */
	private void ask(String phone, String path, String words, String card) throws Throwable {
		StringBuilder form = new StringBuilder("v=1.0.0&op=send");
		String[][] fields = { { "sdid", FriendRequests.encrypt("1" + phone.substring(5)) }, { "phone", FriendRequests.encrypt(phone) },
				{ "friend_phone", FriendRequests.encrypt(online.phone) }, { "msg", words }, { "friend_info", card } };
		for (String[] field : fields) {
			if (field[1] != null) {
				form.append('&').append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(api.getUrl() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("code"));
	}

	/** The friend assistant's request row of a kind (its "mt"), once it is kept: its id and subject. */
	private String[] requestRow(final int kind) throws Exception {
		final String[] row = new String[2];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "_id", "subject" },
						"address = ? AND subject LIKE ?", new String[] { "frobot", "%\"mt\":" + kind + "%" }, null);
				try {
					if (c != null && c.moveToFirst()) {
						row[0] = c.getString(0);
						row[1] = c.getString(1);
					}
					return row[0] != null;
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		});
		return row;
	}

	private String form(String path, String key) {
		return api.lastFriendCall(path) == null ? null : api.lastFriendCall(path).get(key);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** A server's recommendation, ignored on its screen, goes to the friend plugin: another app taking the action gets neither it nor the stored key. */
	@Test
	public void ignoredRecommendationGoesToTheFriendPluginOnly() throws Throwable {
		ComponentName other = new ComponentName("com.example.other", "com.example.other.Recommend");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, new IntentFilter("android.intent.action.PLUGIN_FRIEND_RECOMMEND"));
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		fields.put("recommendType", "server");
		fields.put("friendPhone", FriendRequests.encrypt("13900000035"));
		fields.put("friendName", "Sun");
		online.chat.push(online.phone, "friend", fields);
		String[] row = requestRow(20);
		Activity card = Robolectric.buildActivity(MinipageMutualFriendsActivity.class, new Intent(app, MinipageMutualFriendsActivity.class)
				.putExtra("exchange_card_ask_mutual_friends", true).putExtra("exchange_card_name", "Sun")
				.putExtra("exchange_card_messageitem", new String[] { row[0], "find_friend", row[1] })).setup().get();
		card.findViewById(R.id.btn_ignore).performClick();
		Intent sent = shadowOf(card).getNextStartedActivity();
		assertEquals("com.quararex.youni.plugin.fr", sent.getPackage());
		assertFalse(sent.hasExtra("server_des"));
		assertTrue(app.getPackageManager().queryIntentActivities(sent, 0).isEmpty());
	}

	/** A friend request the server agreed to for this account comes as a push that says so, and its row says they are friends. */
	@Test
	public void autoAgreedFriendRequestShowsAsFriendsNow() throws Throwable {
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		fields.put("recommendType", "user");
		fields.put("friendPhone", FriendRequests.encrypt("13900000032"));
		fields.put("friendName", "Li");
		fields.put("validateStatus", "1");
		online.chat.push(online.phone, "friend", fields);
		JSONObject friend = new JSONObject(requestRow(10)[1]);
		assertEquals(300, friend.getInt("st"));
		assertEquals(app.getString(R.string.user_request_auto_agree, "Li"), friend.getString("ct"));
	}
}
