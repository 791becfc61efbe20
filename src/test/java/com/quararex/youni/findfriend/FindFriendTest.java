package com.quararex.youni.findfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.SeekBar;

import com.quararex.stubserver.p4.ApiServer;
import com.quararex.stubserver.p4.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.friendrequest.FriendRequestMessageImpl;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.minipage.MinipageMutualFriendsActivity;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.modules.exchange.WineExchangeCardTest;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The friend finder's settings, kept on the friend server. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		AccountUtils.saveAccount(app, "13900000031", "pt31@youni", "100031", "p1");
	}

	@After
	public void tearDown() {
		api.stop();
		// the signed-in account and the app's settings stay cached for later tests otherwise
		AccountUtils.clearCache();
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

	@Test
	public void ignoringAFriendRequestAnswersItOnTheServerOnce() throws Throwable {
		// the push names the sender by the number encrypted as the app encrypts it
		String sender = FriendRequests.encrypt("13900000032");
		Intent card = cardOf("13900000032", "Li");
		String me = FriendRequests.encrypt("13900000031");
		api.addRequest("/exchange/", sender, me);

		final Activity first = Robolectric.buildActivity(MinipageMutualFriendsActivity.class, card).setup().get();
		first.findViewById(R.id.btn_ignore).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.isFinishing();
			}
		});
		assertFalse(api.isPending("/exchange/", sender, me));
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
	public void cardExchangeSentFromAContactsWallIsAgreedOnceByItsTarget() throws Throwable {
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
		String sender = FriendRequests.encrypt("13900000031");
		assertTrue(api.isPending("/exchange/", sender, FriendRequests.encrypt("13900000033")));

		// on 13900000033's phone the card that the push brought is agreed to
		AccountUtils.saveAccount(app, "13900000033", "pt33@youni", "100033", "p1");
		Intent request = cardOf("13900000031", "Zhao");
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

	/** A card exchange the number asked for, stored as a received request, opened as MutualFriendsLoader opens it. */
	private Intent cardOf(String phone, String name) throws Throwable {
		XMessage received = new XMessage();
		received.props.put("recommendType", "user");
		received.props.put("friendPhone", FriendRequests.encrypt(phone));
		received.props.put("friendName", name);
		FriendRequestMessageImpl request = new FriendRequestMessageImpl(received);
		MessageObject stored = NotificationHelper.insertMessage(app, request);
		return new Intent(app, MinipageMutualFriendsActivity.class).putExtra("exchange_card_ask_mutual_friends", true)
				.putExtra("exchange_card_name", name).putExtra("exchange_card_phone", phone)
				.putParcelableArrayListExtra("extra_mutual_friendslist", new ArrayList<Parcelable>())
				.putExtra("exchange_card_messageitem", new String[] { String.valueOf(stored.getMessageId()), "card_exchange",
						request.toJson().toString() });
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
}

