package com.quararex.youni.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.quararex.stubserver.EnterpriseServer;
import com.quararex.stubserver.FriendServer;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contacts.AddressBook;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.TagGroup;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewTexts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** The contacts service: the list of companies' service numbers that the main screen's start asks for; the phone book's upload and the friends it finds. */
@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private EnterpriseServer server;
	private ServiceController<ContactsService> service;

	@Before
	public void start() throws Exception {
		server = new EnterpriseServer();
		System.setProperty("youni.server", server.getUrl());
		AccountUtils.saveAccount(context, "13800006666", "pt6666", "6666", "1");
	}

	/** Starts the service as the screens that bind it do; its first sync reads the phone book as it is now. */
	private void startService() {
		service = Robolectric.buildService(ContactsService.class).create();
	}

	@After
	public void stop() throws Exception {
		// the service's first sync may still be running on its thread: let it end
		if (service != null) {
			Thread sync = ReflectionHelpers.getField(service.get(), "syncThread");
			service.destroy();
			if (sync != null) {
				sync.join(5000);
			}
		}
		System.clearProperty("youni.server");
		server.stop();
		AccountUtils.clearCache();
	}

	/** Asks as the main screen's start does; the list the service keeps once it holds the number, or not. */
	private JSONObject fetch(String phone, boolean listed) throws Exception {
		File file = new File((String) ReflectionHelpers.getStaticField(ContactsService.class, "ENTERPRISE_LIST_FILE"));
		context.sendBroadcast(new Intent("com.quararex.youni.GET_ENTERPRISE_LIST"));
		JSONObject list = new JSONObject();
		for (int i = 0; i < 1000 && (list.length() == 0 || list.has(phone) != listed); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (file.exists()) {
				list = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("list");
			}
		}
		return list;
	}

	@Test
	public void theServiceNumbersListFollowsTheDirectory() throws Exception {
		server.put("95588", "ICBC", "default");
		server.put("10086", "China Mobile", "cm.png");
		startService();
		JSONObject list = fetch("10086", true);
		assertEquals("ICBC", list.getJSONObject("95588").getString("name"));
		assertEquals("cm.png", list.getJSONObject("10086").getString("imgUrl"));

		// the next start asks for what changed since
		server.remove("10086");
		list = fetch("10086", false);
		assertFalse(list.has("10086"));
		assertEquals("ICBC", list.getJSONObject("95588").getString("name"));
	}

	@Test
	public void thePhoneBookGoesUpAndItsNumbersWithAnAccountBecomeFriends() throws Exception {
		// the key the account server hands out at sign-in: the phone book goes up encrypted with it
		String des = "5e1f0c2a9b7d3e48";
		SecurityStorage.putPref(context, "server_des", des);
		FriendServer friends = new FriendServer(des);
		System.setProperty("youni.server", friends.getUrl());
		try {
			AddressBook book = AddressBook.install();
			book.add("Li Lei", "13800007001");
			book.add("Han Mei", "138 0000 7002");
			friends.register("13800007001", "lilei", "at work", "1001");
			// the service's first sync, as it starts, uploads the book and then asks for the friends
			startService();
			String nick = null;
			for (int i = 0; i < 700 && nick == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				nick = friend("13800007001", "nick_name");
			}
			assertEquals("lilei", nick);
			assertEquals("at work", friend("13800007001", "signature"));
			// both contacts went up (the book may also hold the wallet helper that the service's start adds)
			Map<String, Object[]> sent = friends.books.values().iterator().next();
			assertEquals("13800007001", sent.get(PhoneNumberUtils2.toSid("13800007001"))[0]);
			assertEquals("13800007002", sent.get(PhoneNumberUtils2.toSid("13800007002"))[0]);
			assertEquals(null, friend("13800007002", "nick_name"));
			assertEquals("Han Mei", friend("13800007002", "display_name"));
		} finally {
			friends.stop();
		}
	}

	@Test
	public void aRefusedUploadWaitsAndGoesAgainWhenTheNetworkComesBack() throws Exception {
		// a key the server no longer holds for the account: it can't open the upload
		SecurityStorage.putPref(context, "server_des", "0123456789abcdef");
		FriendServer friends = new FriendServer("5e1f0c2a9b7d3e48");
		System.setProperty("youni.server", friends.getUrl());
		try {
			AddressBook.install().add("Li Lei", "13800007001");
			startService();
			// and a little longer, for the answer to reach the service
			for (int i = 0; i < 300 && (friends.refused == 0 || i % 50 != 49); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(friends.refused >= 1);
			assertTrue(friends.books.isEmpty());

			// signed in again with the server's key; the network comes back
			SecurityStorage.removePref(context, "server_des_en");
			SecurityStorage.putPref(context, "server_des", "5e1f0c2a9b7d3e48");
			// a minute later: the service holds a refused upload as sent (not resent) for a minute
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, true);
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
			for (int i = 0; i < 1000 && friends.books.isEmpty(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// the refused contact went up once the network came back
			List<Object> labels = new ArrayList<Object>();
			for (Object[] entry : friends.books.values().iterator().next().values()) {
				labels.add(entry[0]);
			}
			assertTrue(labels.toString(), labels.contains("13800007001"));
		} finally {
			friends.stop();
		}
	}

	/** A contact's wall lists the accounts that are both in this phone book and in the contact's. */
	@Test
	public void contactsWallListsTheFriendsBothBooksHold() throws Exception {
		String des = "5e1f0c2a9b7d3e48";
		SecurityStorage.putPref(context, "server_des", des);
		final FriendServer friends = new FriendServer(des, AppInfo.getAppLabel(context));
		System.setProperty("youni.server", friends.getUrl());
		try {
			AddressBook book = AddressBook.install();
			book.add("Li Lei", "13800007001");
			book.add("Han Mei", "13800007002");
			book.add("Zhou Wu", "13800007003");
			book.add("Wang Jiu", "13800007009");
			for (String phone : new String[] { "13800007001", "13800007002", "13800007009", "13800006666" }) {
				friends.register(phone, "", "", "");
			}
			// the contact's account and its own book, sent by its client: Zhou Wu has no account, Han Mei isn't in it
			friends.signUp("13800007009", "7009");
			JSONArray theirs = new JSONArray();
			for (String phone : new String[] { "13800007001", "13800007003", "13800006666" }) {
				theirs.put(new JSONObject().put("key", PhoneNumberUtils2.toSid(phone)).put("value", "").put("label", phone));
			}
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(des.getBytes())));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(body);
			gzip.write(java.util.Base64.getEncoder().encode(cipher.doFinal(theirs.toString().getBytes(StandardCharsets.UTF_8))));
			gzip.close();
			HttpURLConnection upload = (HttpURLConnection) new URL(friends.getUrl() + "/ca.do?numAccount="
					+ ApiRequests.encodeParam("7009")).openConnection();
			upload.setDoOutput(true);
			upload.getOutputStream().write(body.toByteArray());
			upload.getInputStream().readAllBytes();
			// this account's book goes up as the service starts
			startService();
			for (int i = 0; i < 700 && friends.books.size() < 2; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}

			ActivityStack.getUiPreferences(context).edit().putBoolean("show_sharedfriends", true).commit();
			Activity wall = Robolectric.buildActivity(UserInfoWallActivity.class, new Intent(context, UserInfoWallActivity.class)
					.putExtra("name", "Wang Jiu").putExtra("mobile", "13800007009")).setup().get();
			String shown = context.getString(R.string.minipage_mutual_friends) + ":Li Lei";
			View root = wall.getWindow().getDecorView();
			for (int i = 0; i < 1000 && ViewTexts.find(root, shown) == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(ViewTexts.find(root, shown));
		} finally {
			friends.stop();
		}
	}

	/** A column of the app's contacts row of the phone book number (null: no row or no value). */
	private String friend(String phone, String column) {
		Cursor c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
				new String[] { column }, "phone_number=? and contact_id>0", new String[] { phone }, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** A group made on the phone and not yet up keeps waiting to go up when one of its contacts is renamed in the phone book. */
	@Test
	public void aContactRenamedInThePhoneBookLeavesItsNewGroupWaitingToGoUp() throws Exception {
		String des = "5e1f0c2a9b7d3e48";
		SecurityStorage.putPref(context, "server_des", des);
		FriendServer friends = new FriendServer(des);
		System.setProperty("youni.server", friends.getUrl());
		try {
			TagGroup family = new TagGroup();
			family.label = "Family";
			family.entries.add(new TagEntry("13800007001", "Li Lei"));
			MiniPageContactHelper.saveGroup(family, true);
			AddressBook book = AddressBook.install();
			long id = book.add("Li Lei Jr", "13800007001");
			// the app's row for the contact, from a sync before the rename
			ContentValues row = new ContentValues();
			row.put("contact_id", id);
			row.put("display_name", "Li Lei");
			row.put("phone_number", "13800007001");
			row.put("sid", PhoneNumberUtils2.toSid("13800007001"));
			context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, row);
			startService();
			for (int i = 0; i < 700 && !"Li Lei Jr".equals(friend("13800007001", "display_name")); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Li Lei Jr", friend("13800007001", "display_name"));
			List<TagGroup> waiting =
					MiniPageContactHelper.getGroupChangeSets().get("set_data");
			assertEquals(1, waiting.size());
			assertEquals("Family", waiting.get(0).label);
		} finally {
			friends.stop();
		}
	}
}
