package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.login.LoginState;
import com.quararex.youni.AppContext;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.selectfile.WorkerThread;
import com.quararex.youni.modules.topbackground.TopBackgroundItem;
import com.quararex.stubserver.ResourceServer;
import com.quararex.stubserver.WebLoginServer;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.modules.ZyzyInputView;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The smaller screens: recent contacts, a contact's page, T9 help, the web client, its menu, the password reset, the guide, the call log, the reminder popup and the title skins. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void forgetAccount() {
		AccountUtils.clearCache(); // no cached account left for later tests
	}

	/** The contacts one has been in touch with are listed; the others are not. */
	@Test
	public void newContactsListsTheContactedOnes() throws Exception {
		for (int i = 0; i < 2; i++) {
			ContentValues v = new ContentValues();
			v.put("contact_id", 61 + i);
			v.put("display_name", i == 0 ? "Ann" : "Bob");
			v.put("phone_number", "1370000006" + i);
			v.put("times_contacted", i == 0 ? 3 : 0);
			app.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, v);
		}
		NewContactsActivity activity = Robolectric.buildActivity(NewContactsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < 2000 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ann", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
	}

	/** A contact's page, as a contacts row's photo opens it: "chat" opens the chat with the number. */
	@Test
	public void contactPageOpensTheChat() {
		ContentValues v = new ContentValues();
		v.put("contact_id", 66);
		v.put("display_name", "Cai");
		v.put("phone_number", "13700000066");
		app.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, v);
		AccountUtils.saveAccount(app, "13900000066", "pt66@youni", "100066", "p1");
		AccountUtils.clearCache();
		ActivityController<UserInfoWallActivity> controller = Robolectric.buildActivity(UserInfoWallActivity.class,
				new Intent(app, UserInfoWallActivity.class).putExtra("name", "Cai").putExtra("mobile", "13700000066")).setup();
		UserInfoWallActivity wall = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		wall.findViewById(R.id.btn_chat).performClick();
		Intent chat = shadowOf(wall).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13700000066", ((com.quararex.youni.modules.contact2.ConversationInfo) chat.getSerializableExtra("item")).address);
		controller.pause().stop().destroy();
	}

	/** The contact picker's search box brings up the T9 keyboard, whose menu opens the T9 help; back closes it. */
	@Test
	public void t9HelpClosesWithBack() {
		ActivityController<ContactSelectActivity> controller = Robolectric.buildActivity(ContactSelectActivity.class).setup();
		ContactSelectActivity picker = controller.get();
		View search = picker.findViewById(R.id.search_input_box);
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		RoboMenu menu = new RoboMenu(picker);
		assertTrue(picker.onPrepareOptionsMenu(menu));
		MenuItem help = menu.findMenuItem(picker.getString(R.string.t9_info));
		assertTrue(shadowOf(picker).clickMenuItem(help.getItemId()));
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(T9InfoActivity.class.getName(), next.getComponent().getClassName());
		controller.pause().stop().destroy();

		T9InfoActivity activity = Robolectric.buildActivity(T9InfoActivity.class, next).setup().get();
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}

	/** The web client screen, offline: no logout; its settings store what is ticked. */
	@Test
	public void webClientSettingsAreStored() {
		ActivityController<WebYouniLoginActivity> controller = Robolectric.buildActivity(WebYouniLoginActivity.class).setup();
		WebYouniLoginActivity login = controller.get();
		assertEquals(View.GONE, login.findViewById(R.id.btn).getVisibility());
		login.findViewById(R.id.setBtn).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(WebYouniSettingActivity.class.getName(), next.getComponent().getClassName());

		WebYouniSettingActivity settings = Robolectric.buildActivity(WebYouniSettingActivity.class, next).setup().get();
		boolean before = WebSyncManager.isChatSyncEnabled();
		settings.findViewById(R.id.webyouni_sync_chat_tv).performClick();
		assertEquals(!before, WebSyncManager.isChatSyncEnabled());
		settings.findViewById(R.id.webyouni_sync_chat_tv).performClick();
		assertEquals(before, WebSyncManager.isChatSyncEnabled());
		controller.destroy(); // ends its status lookup, which would hold up later tests' tasks
	}

	/** A web page's login for the online phone: its push opens the approval screen with the code; accepted, the login server lets it in and the web client counts as logged in. */
	@Test
	public void webLoginPushedToThePhoneIsConfirmed() throws Exception {
		OnlineAccount online = new OnlineAccount("13900000068", "100068");
		WebLoginServer server = new WebLoginServer(AppInfo.getAppLabel(app), online.chat);
		System.setProperty("youni.server", server.getUrl());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0)); // its alert sound
		try {
			server.waiting("13900000068", "ticket68", "4868");
			final Intent[] started = new Intent[1];
			OnlineAccount.waitFor(() -> {
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && new ComponentName(app, WebYouniAuthActivity.class).equals(next.getComponent())) {
					started[0] = next;
				}
				return started[0] != null;
			});
			Intent next = started[0];
			WebYouniAuthActivity auth = Robolectric.buildActivity(WebYouniAuthActivity.class, next).setup().get();
			assertEquals("4868", ((TextView) auth.findViewById(R.id.vcode)).getText().toString());
			auth.findViewById(R.id.btn_ok).performClick();
			assertTrue(auth.isFinishing());
			for (int i = 0; i < 2000 && !WebSyncManager.isLoggedIn(app); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(WebSyncManager.isLoggedIn(app));
			assertTrue(server.isLoggedIn("ticket68"));
		} finally {
			ReflectionHelpers.setStaticField(WebSyncManager.class, "loginState", -1);
			server.stop();
			online.close();
		}
	}

	/**
	 * A message sent from the web client: the phone, told to sync, fetches it and shows it in its chat with the
	 * friend; the web client menu's sync then says it finished.
	 */
	@Test
	public void webMessageShowsInTheChatAfterASync() throws Exception {
		OnlineAccount online = new OnlineAccount("13900000069", "100069");
		WebLoginServer server = new WebLoginServer(AppInfo.getAppLabel(app), online.chat);
		System.setProperty("youni.server", server.getUrl());
		// sent rows show in the second message colour (the first is one of MessageListItem's hidden strings)
		app.getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		// no sync of an earlier test within the interval between two syncs
		ReflectionHelpers.setStaticField(WebSyncManager.class, "lastSyncStartTime", -1L);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0)); // the web login's alert sound
		java.net.Socket web = webClient(online, "13900000069");
		ActivityController<ChatActivity> chat = null;
		try {
			OnlineAccount.waitFor(() -> StatusManager.isWebOnline(UserStatusUtils.getCurrentUserStatus(app, false)));
			server.webSends("13900000069", "chat", "13700000069", "sent from my desk");
			com.quararex.youni.modules.contact2.ConversationInfo friend = new com.quararex.youni.modules.contact2.ConversationInfo();
			friend.address = "13700000069";
			OnlineAccount.waitFor(() -> {
				android.database.Cursor c = app.getContentResolver().query(com.quararex.youni.providers.Threads.YmsColumns.CONTENT_URI,
						new String[] { "_id" }, "body = ?", new String[] { "sent from my desk" }, null);
				try {
					return c.moveToFirst();
				} finally {
					c.close();
				}
			});
			chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("item", friend)).setup();
			final ListView messages = chat.get().getMessageList();
			OnlineAccount.waitFor(() -> com.quararex.youni.utils.ViewTexts.find(messages, "sent from my desk") != null);

			MenuDialogActivity menu = Robolectric.buildActivity(MenuDialogActivity.class,
					new Intent(app, MenuDialogActivity.class).putExtra("type", 1)).setup().get();
			menu.findViewById(R.id.menu1).performClick();
			assertTrue(menu.isFinishing());
			Intent sync = shadowOf(app).getNextStartedService();
			while (!"com.quararex.youni.SYNC_WEB_MESSAGE_ACTION".equals(sync.getAction())) {
				sync = shadowOf(app).getNextStartedService();
			}
			online.startService(sync);
			OnlineAccount.waitFor(() -> app.getString(R.string.webyouni_sync_finish_hint).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			if (chat != null) {
				chat.pause().stop().destroy();
			}
			app.getSharedPreferences("ui", 0).edit().remove("color_name").commit();
			web.close();
			server.stop();
			online.close();
		}
	}

	/** The account's web client on the chat server: its "web" resource, logged in and present. */
	private static java.net.Socket webClient(OnlineAccount online, String phone) throws Exception {
		online.chat.setToken(phone, "web-token"); // the phone's own connection is up already
		final java.net.Socket socket = new java.net.Socket("127.0.0.1", online.chat.getPort());
		final StringBuffer in = new StringBuffer();
		Thread reader = new Thread("web-client") {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
						in.append(new String(buffer, 0, n, "UTF-8"));
					}
				} catch (java.io.IOException e) {
					// closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		String open = "<stream:stream to='im.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
		String plain = "\u0000" + phone + "\u0000web-token";
		socket.getOutputStream().write((open + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ java.util.Base64.getEncoder().encodeToString(plain.getBytes("UTF-8")) + "</auth>").getBytes("UTF-8"));
		OnlineAccount.waitFor(() -> in.indexOf("<success") >= 0);
		socket.getOutputStream().write((open + "<iq type='set' id='w1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
				+ "<resource>web</resource></bind></iq><presence/>").getBytes("UTF-8"));
		return socket;
	}

	/** The web client menu offers sync and logout; any other menu type closes at once. */
	@Test
	public void webClientMenu() {
		MenuDialogActivity menu = Robolectric.buildActivity(MenuDialogActivity.class,
				new Intent(app, MenuDialogActivity.class).putExtra("type", 1)).setup().get();
		assertEquals(menu.getString(R.string.webyouni_online_menu_quit),
				((TextView) menu.findViewById(R.id.menu2)).getText().toString());
		menu.findViewById(R.id.cancel).performClick();
		assertTrue(menu.isFinishing());

		assertTrue(Robolectric.buildActivity(MenuDialogActivity.class, new Intent(app, MenuDialogActivity.class).putExtra("type", 2))
				.create().get().isFinishing());
	}

	/** A new password needs 6 to 10 letters and digits, both; a reset within a minute of the last is refused. */
	@Test
	public void passwordResetRules() {
		AccountUtils.saveAccount(app, "13900000062", "pt62@youni", "100062", "p1");
		AccountUtils.clearCache();
		ResetMaikuPasswordActivity activity = Robolectric.buildActivity(ResetMaikuPasswordActivity.class).setup().get();
		EditText input = (EditText) activity.findViewById(R.id.password_input);
		View hint = activity.findViewById(R.id.invailed_password);
		for (String bad : new String[] { "", "abc12", "abcdefgh", "12345678", "abc-12345", "abcdef123456" }) {
			hint.setVisibility(View.GONE);
			input.setText(bad);
			activity.findViewById(R.id.modify_password).performClick();
			assertEquals(bad, View.VISIBLE, hint.getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.reset_password_frequently).getVisibility());

		// the last reset was just now (a valid password would go on to the sign-in service)
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("last_reset_maiku_password_time", System.currentTimeMillis()).commit();
		input.setText("abc12345");
		activity.findViewById(R.id.modify_password).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_password_frequently).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.reset_password_main).getVisibility());
	}

	/** A valid new password whose sign-in can't go ahead: the progress closes and the screen says why. */
	@Test
	public void passwordResetSaysWhyTheSignInFailed() throws Exception {
		AccountUtils.saveAccount(app, "13900000065", "pt65@youni", "100065", "p1");
		AccountUtils.clearCache();
		ResetMaikuPasswordActivity activity = Robolectric.buildActivity(ResetMaikuPasswordActivity.class).setup().get();
		// the sign-in SDK is set up, as after a start with a card: the sign-in answers on its own thread
		boolean loading = LoginState.isConfLoading(), loaded = LoginState.isConfLoaded();
		LoginState.markConfLoaded();
		try {
			((EditText) activity.findViewById(R.id.password_input)).setText("abc12345");
			activity.findViewById(R.id.modify_password).performClick();
			for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(TextUtils.isEmpty(ShadowToast.getTextOfLatestToast()));
			assertFalse(activity.isFinishing());
		} finally {
			ReflectionHelpers.setStaticField(LoginState.class, "confLoading", loading);
			ReflectionHelpers.setStaticField(LoginState.class, "confLoaded", loaded);
		}
	}

	private static WebView webView(android.app.Activity activity) {
		return (WebView) ((FrameLayout) activity.findViewById(R.id.webview_container)).getChildAt(0);
	}

	/** The help tip's guide opens its page for the screen width; a given address is loaded as it is. */
	@Test
	public void guidePagesLoad() {
		// as OnlineHelpTip opens it
		ShowGuideActivity guide = Robolectric.buildActivity(ShowGuideActivity.class,
				new Intent(app, ShowGuideActivity.class).putExtra("top_guide_select", 2)).setup().get();
		int width = guide.getResources().getDisplayMetrics().widthPixels;
		assertTrue(shadowOf(webView(guide)).getLastLoadedUrl().endsWith("tips2_" + width + ".html"));

		ShowGuideActivity page = Robolectric.buildActivity(ShowGuideActivity.class,
				new Intent(app, ShowGuideActivity.class).putExtra("target_url", "http://127.0.0.1:9/help.html")).setup().get();
		assertEquals("http://127.0.0.1:9/help.html", shadowOf(webView(page)).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.tv_title).getVisibility());
	}

	/** A number's call log: its name shown, and once loaded the (empty) list replaces the progress. */
	@Test
	public void callLogLoads() {
		ShowCallLogActivity activity = Robolectric.buildActivity(ShowCallLogActivity.class,
				new Intent(app, ShowCallLogActivity.class).putExtra("name", "Ann").putExtra("phoneNumber", "13700000063"))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.txt_contact_name)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.callLogList).getVisibility());
	}

	/** The phone's call log as the screen reads it: one incoming call of 65 s from 13700000066, an hour ago. */
	public static class CallLogStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
					CallLog.Calls.TYPE, CallLog.Calls.DURATION });
			if (args != null && "13700000066".equals(args[0])) {
				c.addRow(new Object[] { 1L, "13700000066", System.currentTimeMillis() - 3600000L,
						CallLog.Calls.INCOMING_TYPE, 65L });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A number with a call lists it: its kind and its length. */
	@Test
	public void callLogListsTheNumbersCalls() {
		Robolectric.setupContentProvider(CallLogStore.class, CallLog.AUTHORITY);
		ShowCallLogActivity activity = Robolectric.buildActivity(ShowCallLogActivity.class,
				new Intent(app, ShowCallLogActivity.class).putExtra("name", "Ann").putExtra("phoneNumber", "13700000066"))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView calls = (ListView) activity.findViewById(R.id.callLogList);
		assertEquals(1, calls.getChildCount());
		View row = calls.getChildAt(0);
		assertEquals("Incoming call", ((TextView) row.findViewById(R.id.call_type_textview)).getText().toString());
		assertEquals("Duration: 1 min 5 s", ((TextView) row.findViewById(R.id.call_duration_textview)).getText().toString());
	}

	/** A due reminder pops up with its message; a tap opens the message's chat. */
	@Test
	public void reminderPopupOpensTheChat() {
		MessageObject message = new MessageObject();
		message.setMessageId(64);
		message.setThreadId(5);
		message.setAddress("13700000064");
		message.setBody("call the plumber");
		message.setDate(Long.valueOf(System.currentTimeMillis()));
		// as SmsSendHelper.processFlaggedMessages starts it
		SmsRemindPopupActivity popup = Robolectric.buildActivity(SmsRemindPopupActivity.class,
				new Intent(app, SmsRemindPopupActivity.class).putExtra("messageobject", message)).setup().get();
		assertEquals("(1)", ((TextView) popup.findViewById(R.id.count)).getText().toString());
		assertEquals("call the plumber", ((TextView) popup.findViewById(R.id.text)).getText().toString());
		popup.findViewById(R.id.text).performClick();
		Intent chat = shadowOf(popup).getNextStartedActivity();
		assertEquals("com.quararex.youni.chat.send", chat.getAction());
		assertEquals("13700000064", chat.getStringExtra("number"));
		assertTrue(popup.isFinishing());
	}

	/** "Remind me later" sets one reminder for the message, not two. */
	@Test
	public void reminderPopupDelaysOnce() throws Exception {
		MessageObject message = new MessageObject();
		message.setMessageId(65);
		message.setThreadId(6);
		message.setAddress("13700000065");
		message.setBody("water the plants");
		message.setDate(Long.valueOf(System.currentTimeMillis()));
		ActivityController<SmsRemindPopupActivity> controller = Robolectric.buildActivity(SmsRemindPopupActivity.class,
				new Intent(app, SmsRemindPopupActivity.class).putExtra("messageobject", message)).setup();
		controller.get().findViewById(R.id.delay_remind).performClick();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// the reminder is set on a thread of its own
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("set_alarm_in_sms_remind_popup".equals(thread.getName())) {
				thread.join(5000);
			}
		}
		List<MessageExtension> due = MessageExtension.listPending(app, 2, System.currentTimeMillis() + 31 * 60 * 1000L);
		int reminders = 0;
		for (MessageExtension reminder : due) {
			if (reminder.mid == 65) {
				reminders++;
			}
		}
		assertEquals(1, reminders);
	}

	/** A title skin picked is marked, kept and handed back. */
	@Test
	public void titleSkinIsKept() {
		TopBackgroundListActivity activity = Robolectric.buildActivity(TopBackgroundListActivity.class).setup().get();
		activity.findViewById(R.id.default_green).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.default_green_using).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.default_blue_using).getVisibility());
		assertEquals("resource_default_green", app.getSharedPreferences("ui", 0).getString("top_background", ""));
		assertEquals("resource_default_green", shadowOf(activity).getResultIntent().getStringExtra("top_background"));
		assertEquals("resource_default_green", AppContext.getPreference("server_theme", ""));
	}

	/** A skin the resource server offers is listed with its thumbnail; picked, its picture is downloaded and kept. */
	@Test
	public void serverSkinIsDownloadedAndKept() throws Exception {
		ResourceServer server = new ResourceServer();
		server.addSkin(67);
		String before = System.getProperty("youni.server");
		System.setProperty("youni.server", server.getUrl());
		AccountUtils.saveAccount(app, "13900000067", "pt67@youni", "100067", "p1");
		AccountUtils.clearCache();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		ActivityController<TopBackgroundListActivity> controller = Robolectric.buildActivity(TopBackgroundListActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.top_background_list);
		try {
			int row = -1;
			TopBackgroundItem skin = null;
			for (int i = 0; i < 1000 && (skin == null || !new File(skin.localThumbPath).exists()); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
				shadowOf(list).populateItems();
				for (int j = list.getHeaderViewsCount(); j < list.getAdapter().getCount(); j++) {
					TopBackgroundItem item = (TopBackgroundItem) list.getAdapter().getItem(j);
					if (item.source == TopBackgroundItem.Source.SERVER && item.serverId == 67) {
						skin = item;
						row = j;
					}
				}
			}
			assertTrue(skin.isAvailable());
			list.performItemClick(null, row, row);
			SharedPreferences ui = app.getSharedPreferences("ui", 0);
			for (int i = 0; i < 1000 && !skin.localOriginalPath.equals(ui.getString("top_background", "")); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(skin.localOriginalPath, ui.getString("top_background", ""));
			assertTrue(new File(skin.localOriginalPath).length() > 0);
			assertEquals("67", AppContext.getPreference("server_theme", ""));
		} finally {
			controller.pause().stop().destroy();
			// the list's thumbnail loader thread, which the screen leaves parked
			((WorkerThread) ReflectionHelpers.getField(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "thumbLoader")).quit();
			server.stop();
			if (before == null) {
				System.clearProperty("youni.server");
			} else {
				System.setProperty("youni.server", before);
			}
		}
	}

	/** A new monologue's unsent words are kept as a draft and come back when the editor reopens. */
	@Test
	public void monologueDraftIsKept() {
		ZyzyEditActivity editor = Robolectric.buildActivity(ZyzyEditActivity.class, new Intent(app, ZyzyEditActivity.class))
				.setup().get();
		((ZyzyInputView) editor.findViewById(R.id.zyzyInputView)).getEditText().setText("morning thoughts");
		editor.findViewById(R.id.back).performClick();
		assertTrue(editor.isFinishing());

		ZyzyEditActivity again = Robolectric.buildActivity(ZyzyEditActivity.class, new Intent(app, ZyzyEditActivity.class))
				.setup().get();
		assertEquals("morning thoughts", ((ZyzyInputView) again.findViewById(R.id.zyzyInputView)).getText().trim());
	}

	/** With no account stored, sending a monologue closes its progress dialog again rather than leaving it up. */
	@Test
	public void monologueSentWithoutAccountClosesItsDialog() {
		ZyzyEditActivity editor = Robolectric.buildActivity(ZyzyEditActivity.class, new Intent(app, ZyzyEditActivity.class))
				.setup().get();
		ZyzyInputView input = (ZyzyInputView) editor.findViewById(R.id.zyzyInputView);
		input.getEditText().setText("evening thoughts");
		input.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

}
