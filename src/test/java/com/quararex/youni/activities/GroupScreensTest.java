package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.ImageServer;
import com.sun.net.httpserver.HttpServer;
import com.quararex.stubserver.GroupServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.MucRoomCardActivity;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.providers.RoomProvider.RoomTable;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewTexts;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Groups and rooms: joining a room, the join-request detail, the agree setting, a group's members, the rooms list and a room's members. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GroupServer server;
	private ChatServer chat;

	@Before
	public void startServer() throws Exception {
		// the group server's rooms are the chat server's; it reads the numbers the app encodes with its key
		chat = new ChatServer("im.test");
		server = new GroupServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", server.getUrl());
		AccountUtils.saveAccount(app, "13900000041", "pt41@youni", "100041", "p1");
		AccountUtils.clearCache();
	}

	@After
	public void stopServer() {
		System.clearProperty("youni.server");
		server.stop();
		chat.stop();
		AccountUtils.clearCache(); // no cached account left for later tests
	}

	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private static RoomItem room(String jid, String occupants, int maxUsers) {
		RoomItem room = new RoomItem();
		room.roomJid = jid;
		room.subject = "Hikers";
		room.owner = "13900000041";
		room.setOccupants(occupants);
		room.maxUsers = maxUsers;
		return room;
	}

	/** The join request goes to the server with the edited text, and the screen closes with the answer. */
	@Test
	public void applyToJoinARoomIsSent() throws Exception {
		final GroupApplyActivity activity = Robolectric.buildActivity(GroupApplyActivity.class,
				new Intent(app, GroupApplyActivity.class).putExtra("jid", "hikers@muc")).setup().get();
		((EditText) activity.findViewById(R.id.edit)).setText("let me in");
		activity.findViewById(R.id.apply).performClick();
		waitUntil(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject sent = server.getApplications().get(0);
		assertEquals("hikers@muc", sent.getString("roomJID"));
		assertEquals("let me in", sent.getString("applyText"));
	}

	/** A private room refuses: the screen stays open; the text is cut to 30 characters, none disables apply. */
	@Test
	public void applyTextRulesAndAPrivateRoom() throws Exception {
		server.setPrivate("secret@muc");
		GroupApplyActivity activity = Robolectric.buildActivity(GroupApplyActivity.class,
				new Intent(app, GroupApplyActivity.class).putExtra("jid", "secret@muc")).setup().get();
		EditText edit = (EditText) activity.findViewById(R.id.edit);
		edit.setText("");
		assertFalse(activity.findViewById(R.id.apply).isEnabled());
		edit.setText("0123456789012345678901234567890123456789");
		assertEquals("012345678901234567890123456789", edit.getText().toString());
		assertTrue(activity.findViewById(R.id.apply).isEnabled());

		activity.findViewById(R.id.apply).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(server.getApplications().isEmpty());
	}

	/** The setting shows the server's value; apply stores the ticked one and closes. */
	@Test
	public void agreeSettingIsReadAndStored() throws Exception {
		final GroupVerifySettingActivity activity = Robolectric.buildActivity(GroupVerifySettingActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		CheckBox box = (CheckBox) activity.findViewById(R.id.checkbox);
		assertFalse(box.isChecked());
		activity.findViewById(R.id.layout_check).performClick();
		activity.findViewById(R.id.apply).performClick();
		waitUntil(() -> activity.isFinishing());

		final GroupVerifySettingActivity again = Robolectric.buildActivity(GroupVerifySettingActivity.class).setup().get();
		waitUntil(() -> ((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
	}

	/** Refusing a request (without blocking) marks its message refused and closes. */
	@Test
	public void refusedRequestIsMarkedOnItsMessage() throws Exception {
		ContentValues values = new ContentValues();
		values.put("subject", "{\"status\":0}");
		values.put("address", "13700000042");
		long id = android.content.ContentUris.parseId(app.getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, values));
		GroupApplyDetailActivity activity = Robolectric.buildActivity(GroupApplyDetailActivity.class,
				new Intent(app, GroupApplyDetailActivity.class).putExtra("is_apply_pendding", true).putExtra("msg_id", id)
						.putExtra("jid", "hikers@muc").putExtra("arg_phone", "13700000042").putExtra("name", "Ann")
						.putExtra("arg_apply_text", "hi").putExtra("json", "{\"status\":0}")).setup().get();
		assertEquals("hi", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
		activity.findViewById(R.id.refuse).performClick();
		((com.quararex.youni.modules.dialog.YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(activity.isFinishing());
		Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "subject" }, "_id=?", new String[] { String.valueOf(id) }, null);
		c.moveToFirst();
		assertEquals(2, new JSONObject(c.getString(0)).getInt("status"));
		c.close();
	}

	/** A group's members: the robot is listed under its name, a number no contact has is left out. */
	@Test
	public void groupDetailListsKnownMembers() throws Exception {
		final GroupChatDetailActivity activity = Robolectric.buildActivity(GroupChatDetailActivity.class,
				new Intent(app, GroupChatDetailActivity.class).putExtra("group_addresses", new String[] { "krobot_001", "13700000043" }))
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.contactLv);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.recipients_name);
		assertEquals(activity.getString(R.string.youni_robot), name.getText().toString());
	}

	/** The rooms list shows the stored rooms; a tap opens the room's chat. */
	@Test
	public void roomsListOpensARoom() throws Exception {
		ContentValues values = new ContentValues();
		values.put("room_jid", "hikers@muc");
		values.put("subject", "Hikers");
		values.put("occupants", "13900000041;13700000044");
		values.put("max_users", 20);
		values.put("status", 0);
		app.getContentResolver().insert(RoomTable.uri, values);
		MucRoomsActivity activity = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class))
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.roomLv);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewMucChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("hikers@muc", ((RoomItem) chat.getParcelableExtra("room")).roomJid);
		assertFalse(activity.isFinishing());
	}

	/** The rooms list's first opening shows its tip bubble, the guide to creating a room. */
	@Test
	public void roomsListShowsTheCreateRoomGuide() throws Exception {
		Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
		TextView tip = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(app.getString(R.string.muc_create_room_guide), tip.getText().toString());
	}

	/** A room's settings open its member list, which counts the members and follows a change. */
	@Test
	public void roomSettingsOpenTheMemberList() {
		MucSettingActivity setting = Robolectric.buildActivity(MucSettingActivity.class,
				new Intent(app, MucSettingActivity.class).putExtra("room",
						(Parcelable) room("hikers@muc", "13900000041;13700000044", 20))).setup().get();
		// the members row reads on its background
		TextView membersRow = (TextView) setting.findViewById(R.id.userCountTv);
		assertTrue(ViewTexts.contrast(membersRow, membersRow) >= 3);
		membersRow.performClick();
		Intent next = shadowOf(setting).getNextStartedActivityForResult().intent;
		MucMembersListActivity members = Robolectric.buildActivity(MucMembersListActivity.class, next).setup().get();
		TextView count = (TextView) members.findViewById(R.id.userCountTv);
		assertEquals(members.getString(R.string.muc_members_count, 2, 20), count.getText().toString());

		app.sendBroadcast(new Intent("com.youni.muc.OCCUPANT_CHANGE_ACTION").putExtra("room_jid", "hikers@muc")
				.putExtra("room_occupants", "13900000041;13700000044;13700000045"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(members.getString(R.string.muc_members_count, 3, 20), count.getText().toString());
	}

	/** A kept room whose members changed while offline: online again, its member list reads the room from the chat server and counts its members now. */
	@Test
	public void memberListReadsTheRoomFromTheServer() throws Exception {
		ContentValues values = new ContentValues();
		values.put("room_jid", "1005@groupchat.im.test");
		values.put("subject", "Hikers");
		values.put("owner", "13900000041");
		values.put("occupants", "13900000041");
		values.put("max_users", 20);
		values.put("status", 0);
		app.getContentResolver().insert(RoomTable.uri, values);
		OnlineAccount owner = new OnlineAccount("13900000041", "100041");
		try {
			owner.chat.makeRoom("1005@groupchat.im.test", "13900000041", "Hikers");
			owner.chat.addRoomMember("1005@groupchat.im.test", "13700000044");
			// the first sync after login has read the kept rooms
			waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(i -> "com.youni.muc.MUC_INIT_SUCCESS_ACTION".equals(i.getAction())));
			MucMembersListActivity members = Robolectric.buildActivity(MucMembersListActivity.class,
					new Intent(app, MucMembersListActivity.class).putExtra("room",
							(Parcelable) room("1005@groupchat.im.test", "13900000041", 20))).setup().get();
			final TextView count = (TextView) members.findViewById(R.id.userCountTv);
			waitUntil(() -> count.getText().toString().equals(members.getString(R.string.muc_members_count, 2, 50)));
		} finally {
			owner.close();
		}
	}

	/** The room album shows the room's name and its members. */
	@Test
	public void roomGalleryShowsTheRoom() {
		MucGalleryActivity gallery = Robolectric.buildActivity(MucGalleryActivity.class,
				new Intent(app, MucGalleryActivity.class).putExtra("room",
						(Parcelable) room("hikers@muc", "13900000041;13700000044", 20))).setup().get();
		assertEquals("Hikers", ((TextView) gallery.findViewById(R.id.txt_contact_name)).getText().toString());
		Adapter grid = ((GridView) gallery.findViewById(R.id.userGridView)).getAdapter();
		assertTrue(grid.getCount() >= 2);
	}

	/** A request to join reaches the room's owner, online, as the group server's push; agreed from its row, the requester becomes a member and the request shows agreed. */
	@Test
	public void joinRequestReachesTheOwnerWhoAgrees() throws Exception {
		OnlineAccount owner = new OnlineAccount("13900000041", "100041");
		GroupServer group = new GroupServer(owner.chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", group.getUrl());
		try {
			owner.chat.makeRoom("1001@groupchat.im.test", "13900000041", "Hikers");
			// the requester's phone asks to join
			java.net.HttpURLConnection apply = (java.net.HttpURLConnection) new java.net.URL(group.getUrl() + "/groupchat/applyJoin").openConnection();
			apply.setDoOutput(true);
			apply.getOutputStream().write(new JSONObject().put("userPhone", ApiRequests.encodeParam("13700000047"))
					.put("roomJID", "1001@groupchat.im.test").put("applyText", "room for one more?").toString().getBytes("UTF-8"));
			assertEquals(200, apply.getResponseCode());
			final String[] row = new String[2];
			waitUntil(() -> {
				Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "_id", "subject" },
						"address = ? AND body = ?", new String[] { "grobot", "room for one more?" }, null);
				if (c.moveToFirst()) {
					row[0] = c.getString(0);
					row[1] = c.getString(1);
				}
				c.close();
				return row[0] != null;
			});
			JSONObject request = new JSONObject(row[1]);
			assertEquals("13700000047", request.getString("userPhone"));
			assertEquals("Hikers", request.getString("roomName"));

			// opened as its row opens it
			final GroupApplyDetailActivity activity = Robolectric.buildActivity(GroupApplyDetailActivity.class,
					new Intent(app, GroupApplyDetailActivity.class).putExtra("is_apply_pendding", request.getInt("status") == 1)
							.putExtra("msg_id", Long.parseLong(row[0])).putExtra("jid", request.getString("roomJID"))
							.putExtra("arg_phone", request.getString("userPhone")).putExtra("arg_apply_text", request.getString("applyText"))
							.putExtra("json", row[1])).setup().get();
			activity.findViewById(R.id.agree).performClick();
			waitUntil(() -> activity.isFinishing());
			assertTrue(java.util.Arrays.asList(owner.chat.findRoom("1001").get("members").split(",")).contains("13700000047"));
			Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "subject" }, "_id = ?",
					new String[] { row[0] }, null);
			c.moveToFirst();
			assertEquals(0, new JSONObject(c.getString(0)).getInt("status"));
			c.close();
		} finally {
			group.stop();
			owner.close();
		}
	}

	/** A room's card, opened by its jid (as a post's group link does), shows the room the group server finds by its number. */
	@Test
	public void roomCardShowsTheRoom() throws Exception {
		chat.makeRoom("1002@groupchat.im.test", "13700000048", "Climbers");
		final MucRoomCardActivity card = Robolectric.buildActivity(MucRoomCardActivity.class,
				new Intent(app, MucRoomCardActivity.class).putExtra("room_jid", "1002@groupchat.im.test")).setup().get();
		waitUntil(() -> ((TextView) card.findViewById(R.id.title_text)).getText().toString().equals("Climbers"));
		assertEquals("13700000048", ((TextView) card.findViewById(R.id.room_owner)).getText().toString());
		assertEquals("1/50", ((TextView) card.findViewById(R.id.room_members)).getText().toString());
		// not a member: the way in is the request to join
		assertEquals("Join", ((TextView) card.findViewById(R.id.room_action)).getText().toString());
	}

	/** A room's card whose reply leaves out the picture (a room without one) still shows its members, and a member's way in is the chat. */
	@Test
	public void roomCardWithoutAPictureShowsTheRoom() throws Exception {
		final byte[] reply = ("{\"resultCode\":200,\"resultMessage\":\"ok\",\"roomInfo\":{\"roomName\":\"Walkers\","
				+ "\"roomJID\":\"1004@groupchat.im.test\",\"roomOwnerName\":\"13700000049\",\"roomDesc\":\"\",\"roomCreateTime\":1,"
				+ "\"roomMemberCount\":3,\"roomPublic\":true,\"roomNeedCheck\":true,\"member\":true,\"roomMemberMax\":50,"
				+ "\"roomOwnerSdid\":\"\",\"roomOwnerPhone\":\"13700000049\",\"roomOwnerAvatar\":\"\"}}").getBytes("UTF-8");
		HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		search.createContext("/groupchat/roomSearch", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		search.start();
		System.setProperty("youni.server", "http://127.0.0.1:" + search.getAddress().getPort());
		try {
			final MucRoomCardActivity card = Robolectric.buildActivity(MucRoomCardActivity.class,
					new Intent(app, MucRoomCardActivity.class).putExtra("room_jid", "1004@groupchat.im.test")).setup().get();
			waitUntil(() -> ((TextView) card.findViewById(R.id.title_text)).getText().toString().equals("Walkers"));
			assertEquals("3/50", ((TextView) card.findViewById(R.id.room_members)).getText().toString());
			assertEquals("Chat", ((TextView) card.findViewById(R.id.room_action)).getText().toString());
		} finally {
			search.stop(0);
		}
	}

	/** A room's owner gives it a photo and a new name: the picture host keeps the picture, and the room's card shows both. */
	@Test
	public void roomsNewPictureAndNameAreKeptAndShown() throws Exception {
		OnlineAccount owner = new OnlineAccount("13900000041", "100041");
		GroupServer group = new GroupServer(owner.chat, AppInfo.getAppLabel(app));
		ImageServer pictures = new ImageServer();
		// the picture host, the other calls going on to the group server
		pictures.passOthersTo(group.getUrl());
		System.setProperty("youni.server", pictures.getUrl());
		try {
			owner.chat.makeRoom("1003@groupchat.im.test", "13900000041", "Hikers");
			// the room as the app keeps it
			RoomItem item = room("1003@groupchat.im.test", "13900000041", 50);
			MucHelper.saveRoom(app, item);
			final Activity edit = Robolectric.buildActivity(MucRoomCreateActivity.class, new Intent(app, MucRoomCreateActivity.class)
					.putExtra("key_intent_type", 2).putExtra("key_room_item", (Parcelable) item)).setup().get();
			// the photo, as the crop screen hands it back
			Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.rgb(30, 120, 200));
			ReflectionHelpers.callInstanceMethod(edit, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 1),
					ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
					ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("data", photo)));
			((EditText) edit.findViewById(R.id.nameEt)).setText("Hill Walkers");
			((EditText) edit.findViewById(R.id.descEt)).setText("Walks at the weekend");
			edit.findViewById(R.id.nextTv).performClick();
			waitUntil(() -> edit.isFinishing());
			assertEquals(app.getString(R.string.muc_change_name_success), ShadowToast.getTextOfLatestToast());
			// the room takes the picture's url, which gives the picture back, and the rooms list shows the new name
			String url = owner.chat.findRoom("1003").get("muc#roomconfig_roomimage");
			byte[] served = new java.net.URL(HttpUtils.serverUrl(url)).openStream().readAllBytes();
			assertTrue(java.util.Arrays.equals(pictures.groupPicture("1003"), served));
			assertEquals((byte) 0xD8, served[1]);
			assertEquals("Hill Walkers", owner.chat.findRoom("1003").get("muc#roomconfig_roomname"));
			MucRoomsActivity rooms = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class))
					.setup().get();
			final ListView list = (ListView) rooms.findViewById(R.id.roomLv);
			waitUntil(() -> list.getAdapter().getCount() == 1);
			shadowOf(list).populateItems();
			assertTrue(ViewTexts.find(list, "Hill Walkers") != null);
		} finally {
			pictures.stop();
			group.stop();
			owner.close();
		}
	}

	/** A room's owner changes its name and presses the back key: the screen asks before the change is lost. */
	@Test
	public void backKeyWhileEditingARoomAsksFirst() {
		RoomItem item = room("1004@groupchat.im.test", "13900000041", 50);
		Activity edit = Robolectric.buildActivity(MucRoomCreateActivity.class, new Intent(app, MucRoomCreateActivity.class)
				.putExtra("key_intent_type", 2).putExtra("key_room_item", (Parcelable) item)).setup().get();
		((EditText) edit.findViewById(R.id.nameEt)).setText("Hill Walkers");
		edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(edit.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
