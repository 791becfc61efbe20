package com.quararex.youni.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.content.ContentValues;
import android.os.Parcelable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quararex.stubserver.ImageServer;
import com.quararex.stubserver.EmotionServer;
import com.quararex.stubserver.GroupServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ChatHistoryActivity;
import com.quararex.youni.activities.MucMembersListActivity;
import com.quararex.youni.activities.MucRoomsActivity;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.emotion.EmotionShopTest;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.modules.avatar.PhotoPicker;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.utils.ViewTexts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Chat over the signed-in chat connection: a youni text to an online friend, a room made and chatted in, and a friend's room this account is added to. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChatTest {
	private static final String PHONE = "13900000051";
	private static final String PEER = "13900000052";
	private ChatServer chat;
	private OnlineAccount account;
	private Context app;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		account = new OnlineAccount(PHONE, "100051");
		chat = account.chat;
		peer = new Peer(PEER);
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		account.close();
		ReflectionHelpers.setStaticField(RoomManager.class, "mucConfig", null);
	}

	@Test
	public void youniTextFromTheChatScreenReachesTheOnlineFriend() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chat_switch_youni", true).commit();
		// white bubble text: the sent row renders while the text goes out (the default colour is a hidden string)
		PreferencesHelper.getUiPreferences(app).edit().putInt("color_name", 1).commit();
		ConversationInfo item = new ConversationInfo();
		item.address = PEER;
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("item", item)).setup();
		ChatActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.edit_text)).setText("see you online");
		activity.findViewById(R.id.btn_send).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return peer.received().contains("see you online");
			}
		});
		controller.pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("chat_switch_youni").commit();
	}

	@Test
	public void friendComingOnlineAndGoingOfflineIsSeenByTheChatScreen() throws Exception {
		ConversationInfo item = new ConversationInfo();
		item.address = PEER;
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("item", item)).setup();
		// a friend's state comes from the server's status query (sd:iccs:u), asked as the sender asks it
		assertEquals(1, UserStatusUtils.getUserStatus(null, PEER, true));
		assertTrue(controller.get().isPeerOnline());
		peer.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !chat.isOnline(PEER);
			}
		});
		assertEquals(0, UserStatusUtils.getUserStatus(null, PEER, true));
		assertFalse(controller.get().isPeerOnline());
		controller.pause().stop().destroy();
	}

	@Test
	public void roomMadeWithAFriendTakesTheTextToThem() throws Exception {
		// after sign-in the group chat server (name check, first occupants) answers the app's calls
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", group.getUrl());
		try {
			group.forbid("casino");
			// the contact picker opens the room screen with the friends picked
			ActivityController<MucRoomCreateActivity> controller = Robolectric.buildActivity(MucRoomCreateActivity.class,
					new Intent(app, MucRoomCreateActivity.class).putExtra("key_intent_type", 3)
							.putExtra("room_occupants", new String[] { PEER })).setup();
			MucRoomCreateActivity create = controller.get();
			((EditText) create.findViewById(R.id.nameEt)).setText("casino nights");
			((EditText) create.findViewById(R.id.descEt)).setText("cards on friday");
			create.findViewById(R.id.nextTv).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return app.getString(R.string.muc_name_is_forbidden).equals(ShadowToast.getTextOfLatestToast());
				}
			});

			((EditText) create.findViewById(R.id.nameEt)).setText("Hiking club");
			create.findViewById(R.id.nextTv).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
				}
			});
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(NewMucChatActivity.class.getName(), next.getComponent().getClassName());
			RoomItem room = next.getParcelableExtra("room");
			assertEquals("Hiking club", chat.getRoomConfig(room.roomJid, "muc#roomconfig_roomname"));
			controller.pause().stop().destroy();

			// white bubble text, as picked in the settings (the default colour is one of MessageListItem's
			// hidden strings: Color.parseColor("") throws when a room row renders)
			PreferencesHelper.getUiPreferences(app).edit().putInt("color_name", 1).commit();
			ActivityController<NewMucChatActivity> roomScreen = Robolectric.buildActivity(NewMucChatActivity.class, next).setup();
			((EditText) roomScreen.get().findViewById(R.id.edit_text)).setText("boots on at seven");
			roomScreen.get().findViewById(R.id.btn_send).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {

					return peer.received().contains("boots on at seven") && peer.received().contains("type='groupchat'");
				}
			});
			// the screen is closed first: the stored row would render, and an incoming row's text
			// colour is one of MessageListItem's hidden strings (Color.parseColor("") throws)
			roomScreen.pause().stop().destroy();
			// a member's text to the room is kept in the room's conversation, under the member
			final String roomJid = room.roomJid;
			peer.send("<message to='" + roomJid + "' type='groupchat' id='g1'><body>see you there</body></message>");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "body" },
							"e_d2 = ? AND body = ?", new String[] { roomJid, "see you there" }, null);
					try {
						return c != null && c.moveToFirst();
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			});
			// the receiver's thread ends its handling by asking for the unread alarm; it is let end here, as
			// a provider it opened after this test would stay without a context for the next one
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (Intent sent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
						if ("com.quararex.youni.UPDATE_UNREAD_MESSAGE_ALARM".equals(sent.getAction())) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			group.stop();
		}
	}

	/** A friend makes a room and adds this account to it: the group robot's row names the friend as the room knows it, and opens the chat with the friend. */
	@Test
	public void invitationToAFriendsRoomNamesTheFriend() throws Exception {
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		try {
			// the friend's client makes the room by joining it under its nick
			peer.send("<presence to='2001@groupchat.im.test/Ann'/>");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return peer.received().contains("code='110'");
				}
			});
			// and its phone adds this account as the room's first occupant
			HttpURLConnection add = (HttpURLConnection) new URL(group.getUrl() + "/groupchat/addOccupantName").openConnection();
			add.setDoOutput(true);
			add.getOutputStream().write(new JSONObject().put("roomJID", "2001@groupchat.im.test").put("phone", ApiRequests.encodeParam(PEER))
					.put("occupants", new JSONArray().put(ApiRequests.encodeParam(PHONE))).toString().getBytes("UTF-8"));
			assertEquals(200, add.getResponseCode());
			final String shown = app.getString(R.string.group_robot_invite_msg, "Ann");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "body" },
							"address = ?", new String[] { "grobot" }, null);
					try {
						return c != null && c.moveToFirst() && shown.equals(c.getString(0));
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			});
			// the row, in the group robot's chat as the inbox opens it, opens the chat with the friend who added this account
			ConversationInfo robot = new ConversationInfo();
			robot.address = "grobot";
			final ListView rows = (ListView) Robolectric.buildActivity(ChatActivity.class,
					new Intent(app, ChatActivity.class).putExtra("item", robot)).setup().get().findViewById(R.id.list);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ViewTexts.find(rows, shown) != null;
				}
			});
			View row = ViewTexts.find(rows, shown);
			while (row.getId() != R.id.group_robot_message_inflated) {
				row = (View) row.getParent();
			}
			row.performClick();
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
			ChatActivity friend = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
			assertFalse(friend.isFinishing());
			assertEquals(PEER, ((TextView) friend.findViewById(R.id.title_text)).getText().toString());
		} finally {
			group.stop();
		}
	}

	/**
	 * A room not open to all, made with two friends picked: the one who lets anyone add it becomes a member
	 * and shows in the members grid; the one whose setting asks to agree is invited, as the room's tip says.
	 */
	@Test
	public void friendsInvitedIntoANewRoomShowInItsMembers() throws Exception {
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", group.getUrl());
		try {
			addFriendsBobAgreeing(group);
			ActivityController<MucRoomCreateActivity> create = Robolectric.buildActivity(MucRoomCreateActivity.class,
					new Intent(app, MucRoomCreateActivity.class)).setup();
			((EditText) create.get().findViewById(R.id.nameEt)).setText("Hiking club");
			((EditText) create.get().findViewById(R.id.descEt)).setText("boots on");
			create.get().findViewById(R.id.allowAll_view).performClick(); // not open to all
			create.get().findViewById(R.id.nextTv).performClick();
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			create.pause().stop().destroy();
			// the room handed on in a copy, as Android parcels it (Robolectric would hand on the app's cached room itself,
			// which the chat server's word of Ann's joining has updated already)
			android.os.Parcel parcel = android.os.Parcel.obtain();
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent delivered = Intent.CREATOR.createFromParcel(parcel);
			delivered.setExtrasClassLoader(RoomItem.class.getClassLoader());
			ActivityController<SelectMucContactsActivity> pickerScreen = Robolectric.buildActivity(SelectMucContactsActivity.class,
					delivered).setup();
			SelectMucContactsActivity picker = pickerScreen.get();
			final ListView contacts = (ListView) picker.findViewById(R.id.contactLv);
			waitFor(() -> contacts.getAdapter().getCount() == 2);
			shadowOf(contacts).performItemClick(0);
			shadowOf(contacts).performItemClick(1);
			picker.findViewById(R.id.saveBtn).performClick();
			waitFor(() -> picker.isFinishing());
			assertEquals(app.getString(R.string.muc_add_occupant_success), ShadowToast.getTextOfLatestToast());
			Intent roomChat = shadowOf(picker).getNextStartedActivity();
			pickerScreen.pause().stop().destroy();
			RoomItem room = roomChat.getParcelableExtra("room");
			java.util.List<String> members = java.util.Arrays.asList(chat.findRoom(room.roomJid.split("@")[0]).get("members").split(","));
			assertTrue(members.contains("13700000071"));
			assertFalse(members.contains("13700000072"));

			// the room's settings open its members grid: the owner and Ann, then the add and kick cells
			ActivityController<MucSettingActivity> settingsScreen = Robolectric.buildActivity(MucSettingActivity.class,
					new Intent(app, MucSettingActivity.class).putExtra("room", (Parcelable) room)).setup();
			settingsScreen.get().findViewById(R.id.userCountTv).performClick();
			ActivityController<MucMembersListActivity> membersScreen = Robolectric.buildActivity(MucMembersListActivity.class,
					shadowOf(settingsScreen.get()).getNextStartedActivityForResult().intent).setup();
			GridView grid = (GridView) membersScreen.get().findViewById(R.id.userGridView);
			java.util.List<String> shown = new ArrayList<String>();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				shown.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTv)).getText().toString());
			}
			assertEquals(java.util.Arrays.asList(app.getString(R.string.user_info_self), "Ann", app.getString(R.string.muc_add_label),
					app.getString(R.string.muc_kick_label)), shown);
			membersScreen.pause().stop().destroy();
			settingsScreen.pause().stop().destroy();
			// Bob is invited: the room's conversation tells so
			Cursor tip = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "body" }, "body = ?",
					new String[] { app.getString(R.string.muc_op_invite_users_tips, "Bob") }, null);
			assertTrue(tip.moveToFirst());
			tip.close();
		} finally {
			group.stop();
		}
	}

	/**
	 * Two friends invited from a room's members grid: the one who lets anyone add him shows in the inviter's
	 * grid and count as the chat server tells of him; the one whose setting asks to agree does not.
	 */
	@Test
	public void friendsInvitedFromTheMembersGridShowThere() throws Exception {
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", group.getUrl());
		try {
			addFriendsBobAgreeing(group);
			MucSettingActivity settings = newRoomsSettings();
			settings.findViewById(R.id.userCountTv).performClick();
			MucMembersListActivity members = Robolectric.buildActivity(MucMembersListActivity.class,
					shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
			GridView grid = (GridView) members.findViewById(R.id.userGridView);
			TextView count = (TextView) members.findViewById(R.id.userCountTv);
			assertEquals(java.util.Arrays.asList(app.getString(R.string.user_info_self), app.getString(R.string.muc_add_label)), names(grid));
			// the add cell opens the picker
			grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
			SelectMucContactsActivity picker = Robolectric.buildActivity(SelectMucContactsActivity.class,
					shadowOf(members).getNextStartedActivity()).setup().get();
			final ListView contacts = (ListView) picker.findViewById(R.id.contactLv);
			waitFor(() -> contacts.getAdapter().getCount() == 2);
			shadowOf(contacts).performItemClick(0);
			shadowOf(contacts).performItemClick(1);
			picker.findViewById(R.id.saveBtn).performClick();
			waitFor(() -> picker.isFinishing());
			assertEquals(app.getString(R.string.muc_add_occupant_success), ShadowToast.getTextOfLatestToast());
			waitFor(() -> count.getText().toString().equals(app.getString(R.string.muc_members_count, 2, 50)));
			assertEquals(java.util.Arrays.asList(app.getString(R.string.user_info_self), "Ann", app.getString(R.string.muc_add_label),
					app.getString(R.string.muc_kick_label)), names(grid));
		} finally {
			group.stop();
		}
	}

	/** A room's owner changes its picture twice from its settings: the settings and the rooms list show each new one, not the built-in one. */
	@Test
	public void roomsPictureChangedTwiceShowsInItsSettingsAndTheRoomsList() throws Exception {
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		ImageServer pictures = new ImageServer();
		pictures.passOthersTo(group.getUrl());
		System.setProperty("youni.server", pictures.getUrl());
		EmotionShopTest.delete(PhotoPicker.toCacheFile("avatar.example/x").getParentFile());
		try {
			MucSettingActivity settings = newRoomsSettings();
			final ImageView avatar = (ImageView) settings.findViewById(R.id.muc_avatar);
			assertEquals(null, drawnFrom(avatar));
			String roomId = ((TextView) settings.findViewById(R.id.roomIdTv)).getText().toString();
			for (int colour : new int[] { Color.rgb(30, 120, 200), Color.rgb(200, 60, 30) }) {
				settings.findViewById(R.id.muc_title_view).performClick();
				final Activity edit = Robolectric.buildActivity(MucRoomCreateActivity.class, shadowOf(settings).getNextStartedActivity())
						.setup().get();
				// the photo, as the crop screen hands it back
				Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
				photo.eraseColor(colour);
				ReflectionHelpers.callInstanceMethod(edit, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 1),
						ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
						ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("data", photo)));
				edit.findViewById(R.id.nextTv).performClick();
				waitFor(() -> edit.isFinishing());
				byte[] picture = pictures.groupPicture(roomId);
				waitFor(() -> shows(avatar, picture));
				MucRoomsActivity rooms = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class)).setup().get();
				final ListView list = (ListView) rooms.findViewById(R.id.roomLv);
				waitFor(() -> list.getAdapter().getCount() == 1);
				shadowOf(list).populateItems();
				final ImageView row = (ImageView) list.getChildAt(0).findViewById(R.id.photoIv);
				waitFor(() -> shows(row, picture));
			}
		} finally {
			pictures.stop();
			group.stop();
		}
	}

	/**
	 * The owner of a room this account is in, online in it, renames it and gives it a picture (uploaded from the
	 * owner's phone): this account's rooms list shows the new name and the picture.
	 */
	@Test
	public void ownersChangeOfARoomShowsInAMembersRoomsList() throws Exception {
		ImageServer pictures = new ImageServer();
		pictures.passOthersTo(account.api.getUrl());
		System.setProperty("youni.server", pictures.getUrl());
		EmotionShopTest.delete(PhotoPicker.toCacheFile("avatar.example/x").getParentFile());
		try {
			// the friend's client makes the room and names it; the group server adds this account to it
			String roomJid = "5001@groupchat.mim.snda";
			peer.send("<presence to='" + roomJid + "/Ann'/>");
			waitFor(() -> peer.received().contains("code='110'"));
			peer.send(ownerForm(roomJid, "c1", "Hikers", null));
			waitFor(() -> peer.received().contains("id='c1'"));
			chat.addRoomMember(roomJid, PHONE, PEER);
			MucRoomsActivity rooms = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class)).setup().get();
			final ListView list = (ListView) rooms.findViewById(R.id.roomLv);
			waitFor(() -> rowName(list).equals("Hikers"));
			// the friend's phone uploads the picture, then names it and the new name in the room's form
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.rgb(40, 160, 90));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
			HttpURLConnection upload = (HttpURLConnection) new URL(pictures.getUrl() + "/avatar/update_group.do?groupId=5001").openConnection();
			upload.setDoOutput(true);
			upload.getOutputStream().write(jpeg.toByteArray());
			String url = new JSONObject(new String(upload.getInputStream().readAllBytes(), "UTF-8")).getString("url");
			peer.send(ownerForm(roomJid, "c2", "Trail runners", url));
			waitFor(() -> rowName(list).equals("Trail runners"));
			final ImageView row = (ImageView) list.getChildAt(0).findViewById(R.id.photoIv);
			waitFor(() -> shows(row, jpeg.toByteArray()));
		} finally {
			pictures.stop();
		}
	}

	/** The owner's form for the room, with its name and picture (when given). */
	private static String ownerForm(String roomJid, String id, String name, String picture) {
		return "<iq type='set' id='" + id + "' to='" + roomJid + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='muc#roomconfig_roomname'><value>" + name + "</value></field>"
				+ (picture == null ? "" : "<field var='muc#roomconfig_roomimage'><value>" + picture + "</value></field>") + "</x></query></iq>";
	}

	/** The name the rooms list's first row shows ("" while it has none). */
	private static String rowName(ListView list) {
		shadowOf(list).populateItems();
		return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString();
	}

	/** Whether the view shows the picture, from the file the app keeps of it. */
	private static boolean shows(ImageView view, byte[] picture) throws Exception {
		return drawnFrom(view) != null && java.util.Arrays.equals(picture, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(drawnFrom(view))));
	}

	/** Ann and Bob in the address book, Bob's phone asking that he agree to be added to rooms. */
	private void addFriendsBobAgreeing(GroupServer group) throws Exception {
		String[][] friends = { { "13700000071", "Ann" }, { "13700000072", "Bob" } };
		com.quararex.youni.modules.contacts.AddressBook book = com.quararex.youni.modules.contacts.AddressBook.install();
		for (int i = 0; i < friends.length; i++) {
			book.add(friends[i][1], friends[i][0]);
			ContentValues contact = new ContentValues();
			contact.put("contact_id", 71 + i);
			contact.put("display_name", friends[i][1]);
			contact.put("phone_number", friends[i][0]);
			app.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
		}
		HttpURLConnection agree = (HttpURLConnection) new URL(group.getUrl() + "/groupchat/userAgreeEnable").openConnection();
		agree.setDoOutput(true);
		agree.getOutputStream().write(new JSONObject().put("phone", ApiRequests.encodeParam("13700000072"))
				.put("userAgreeEnable", true).toString().getBytes("UTF-8"));
		assertEquals(200, agree.getResponseCode());
	}

	/** A room made open to all from the rooms list's create button; its settings, opened from its picture in the list. */
	private MucSettingActivity newRoomsSettings() throws Exception {
		MucRoomsActivity rooms = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class)).setup().get();
		rooms.findViewById(R.id.createTv).performClick();
		ActivityController<MucRoomCreateActivity> create = Robolectric.buildActivity(MucRoomCreateActivity.class,
				shadowOf(rooms).getNextStartedActivity()).setup();
		((EditText) create.get().findViewById(R.id.nameEt)).setText("Hiking club");
		((EditText) create.get().findViewById(R.id.descEt)).setText("boots on");
		create.get().findViewById(R.id.nextTv).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(NewMucChatActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getComponent().getClassName());
		create.pause().stop().destroy();
		MucRoomsActivity back = Robolectric.buildActivity(MucRoomsActivity.class, new Intent(app, MucRoomsActivity.class)).setup().get();
		final ListView list = (ListView) back.findViewById(R.id.roomLv);
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.photoIv).performClick();
		return Robolectric.buildActivity(MucSettingActivity.class, shadowOf(back).getNextStartedActivity()).setup().get();
	}

	private static java.util.List<String> names(GridView grid) {
		java.util.List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTv)).getText().toString());
		}
		return shown;
	}

	/**
	 * The file of the picture the view shows (Robolectric's bitmaps tell what they were drawn from), or null when it
	 * shows none from a file (the built-in avatar is a resource).
	 */
	private static String drawnFrom(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) view.getDrawable()).getBitmap() == null) {
			return null;
		}
		java.util.regex.Matcher file = java.util.regex.Pattern.compile("Bitmap for file:(\\S+)")
				.matcher(shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription());
		return file.find() ? file.group(1) : null;
	}

	/** A room's settings open its cloud history, which lists the messages the room's members sent in it, or tells that its server failed a page. */
	@Test
	public void cloudHistoryListsTheRoomsMessages() throws Exception {
		GroupServer group = new GroupServer(chat, AppInfo.getAppLabel(app));
		System.setProperty("youni.server", group.getUrl());
		try {
			// the friend's client makes the room and talks there; then this account is added to it
			final String roomJid = "3001@groupchat.mim.snda";
			peer.send("<presence to='" + roomJid + "/Ann'/>");
			waitFor(() -> peer.received().contains("code='110'"));
			peer.send("<message to='" + roomJid + "' type='groupchat' id='h1'><body>meet at the bridge</body></message>");
			peer.send("<message to='" + roomJid + "' type='groupchat' id='h2'><body>bring water</body></message>");
			waitFor(() -> peer.received().contains("bring water"));
			chat.addRoomMember(roomJid, PHONE);
			RoomItem room = new RoomItem();
			room.roomJid = roomJid;
			room.subject = "Hikers";
			room.owner = PEER;
			room.setOccupants(PEER + ";" + PHONE);
			room.maxUsers = 20;
			ActivityController<MucSettingActivity> settingsScreen = Robolectric.buildActivity(MucSettingActivity.class,
					new Intent(app, MucSettingActivity.class).putExtra("room", (Parcelable) room)).setup();
			MucSettingActivity settings = settingsScreen.get();
			settings.findViewById(R.id.show_cloud_history).performClick();
			// not drawn: an incoming row's text colour is one of MessageListItem's hidden strings; the rows' texts are read
			ActivityController<ChatHistoryActivity> history = Robolectric.buildActivity(ChatHistoryActivity.class,
					shadowOf(settings).getNextStartedActivity()).create().start();
			final ListAdapter rows = history.get().getListAdapter();
			waitFor(() -> rows.getCount() == 2);
			assertEquals("meet at the bridge", text(rows, 0));
			assertEquals("bring water", text(rows, 1));
			history.stop().destroy();
			// a newer message, while the server fails its pages: the history opened again tells so
			peer.send("<message to='" + roomJid + "' type='groupchat' id='h3'><body>start at six</body></message>");
			waitFor(() -> peer.received().contains("start at six"));
			group.setPagesFailing(true);
			settings.findViewById(R.id.show_cloud_history).performClick();
			ActivityController<ChatHistoryActivity> failed = Robolectric.buildActivity(ChatHistoryActivity.class,
					shadowOf(settings).getNextStartedActivity()).create().start();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("\u8fde\u63a5\u7f51\u7edc\u5931\u8d25", ShadowToast.getTextOfLatestToast());
			failed.stop().destroy();
			settingsScreen.pause().stop().destroy();
		} finally {
			group.stop();
		}
	}

	/**
	 * A package downloaded from the shop that a room's emotion panel opens has its tab there on the return to the room;
	 * its sticker picked there waits in the input; the preview's send button sends it to the room, whose member gets
	 * its short link, which gives the sticker's picture.
	 */
	@Test
	public void stickerPickedInARoomReachesItsMember() throws Exception {
		// the friend's client makes the room; then this account is added to it
		String roomJid = "4001@groupchat.mim.snda";
		peer.send("<presence to='" + roomJid + "/Ann'/>");
		waitFor(() -> peer.received().contains("code='110'"));
		chat.addRoomMember(roomJid, PHONE);
		RoomItem room = new RoomItem();
		room.roomJid = roomJid;
		room.subject = "Hikers";
		room.owner = PEER;
		room.setOccupants(PEER + ";" + PHONE);
		room.maxUsers = 20;
		// the shop's server offers a package; the phone's storage holds none yet
		EmotionShopTest.delete(EmotionShopTest.EMOTIONS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		EmotionServer emotions = new EmotionServer();
		emotions.put(EmotionShopTest.archive("Cats", "10000044"));
		System.setProperty("youni.server", emotions.getUrl());
		// white bubble text (the default colour is one of MessageListItem's hidden strings)
		PreferencesHelper.getUiPreferences(app).edit().putInt("color_name", 1).commit();
		Intent open = new Intent(app, NewMucChatActivity.class).putExtra("room", (Parcelable) room);
		ActivityController<NewMucChatActivity> roomScreen = Robolectric.buildActivity(NewMucChatActivity.class, open).setup();
		try {
			ViewGroup tabs = (ViewGroup) roomScreen.get().findViewById(R.id.emotion_tabs);
			int tabCount = tabs.getChildCount();
			// back in the room from the shop, its panel has the package's tab
			EmotionShopTest.download(roomScreen);
			assertEquals(tabCount + 1, tabs.getChildCount());
			EmotionShopTest.pickSticker(roomScreen.get(), "10000044");
			roomScreen.get().findViewById(R.id.attachment_preview_send).performClick();
			waitFor(() -> peer.received().contains("http://emoji.example/s/10000044/"));
			java.util.regex.Matcher link = java.util.regex.Pattern.compile("http://emoji\\.example/s/[^ <&]+")
					.matcher(peer.received());
			assertTrue(link.find());
			assertArrayEquals(EmotionShopTest.picture(10), EmotionShopTest.stickerAt(link.group()));
		} finally {
			roomScreen.pause().stop().destroy();
			emotions.stop();
			EmotionShopTest.delete(EmotionShopTest.EMOTIONS);
		}
	}

	private static String text(ListAdapter rows, int position) {
		Cursor row = (Cursor) rows.getItem(position);
		return row.getString(row.getColumnIndex("body"));
	}

	/** Another account's client on the chat server, keeping what it is sent. */
	private final class Peer {
		private final Socket socket;
		private final StringBuffer in = new StringBuffer();

		Peer(String user) throws Exception {
			chat.setToken(user, "peer-token");
			socket = new Socket("127.0.0.1", chat.getPort());
			final InputStream input = socket.getInputStream();
			Thread reader = new Thread("peer-reader") {
				public void run() {
					byte[] buffer = new byte[4096];
					try {
						int n;
						while ((n = input.read(buffer)) > 0) {
							in.append(new String(buffer, 0, n, "UTF-8"));
						}
					} catch (Exception e) {
						// the socket closed
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			String open = "<stream:stream to='im.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
			String plain = "\u0000" + user + "\u0000" + "peer-token";
			send(open + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
					+ Base64.getEncoder().encodeToString(plain.getBytes("UTF-8")) + "</auth>");
			Thread.sleep(300);
			send(open + "<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>pc</resource>"
					+ "</bind></iq><presence/>");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return chat.isOnline(PEER);
				}
			});
		}

		void send(String xml) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write(xml.getBytes("UTF-8"));
			out.flush();
		}

		String received() {
			return in.toString();
		}

		void close() throws Exception {
			socket.close();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
