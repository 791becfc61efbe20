/*
 * Keeps messages sent from the web client in step with the phone's local message stores, and
 * handles the web login notification and login confirmation. A sync request reaches
 * syncInBackground either directly or through the service intent built by startSyncService and
 * read back by startSyncFromBundle. syncInBackground allows one sync at a time, throttles unforced
 * runs and runs performSync on a new thread. performSync uploads the sync profile when it has
 * changed and applies the network rules, then calls fetchMessages for single and/or group chat.
 * Each response page is parsed by parseSyncResponse, turned into rows by saveMessages and
 * bulk-inserted, and the page's last timestamp is stored so the next request resumes from it.
 * Static fields cache preference values (sync times, profile, login state, received log) and are
 * shared by the caller thread and the sync thread.
 */
package com.quararex.youni.modules;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.WebYouniAuthActivity;
import com.quararex.youni.activities.WebYouniLoginActivity;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.messageitem.WebLoginMessage;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.plugin.PluginAdapter;
import com.quararex.youni.modules.plugin.PluginItem;
import com.quararex.youni.modules.settings.SoundPlayer;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.MsgInfoClient;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manager for web chat message sync.
 */
public class WebSyncManager {
	/**
	 * Last single chat message time of web sync successful.
	 */
	private static long chatLastSyncTime = -1;

	/**
	 * Last group chat message time of web sync successful.
	 */
	private static long groupChatLastSyncTime = -1;

	/**
	 * The flag indicate whether login notification has been shown.
	 */
	private static boolean loginNotified = false;

	/**
	 * A lock used for login notification.
	 */
	private static Object notifyLock = new Object();

	/**
	 * The flag indicate whether web sync is in progress.
	 */
	private static boolean syncing = false;

	/**
	 * Start time of last sync.
	 */
	private static long lastSyncStartTime = -1;

	/**
	 * Minimum interval in milliseconds between two syncs that are not forced.
	 */
	private static long syncIntervalMillis = 10000;

	/**
	 * Received messages log.
	 */
	private static String receivedMsgLog = null;

	/**
	 * Cached copy of the "logined_web" UI preference: -1 means not yet read, 1 means logged in,
	 * and any other value means not logged in. isLoggedIn loads it lazily and markLoggedIn sets it
	 * to 1.
	 */
	private static int loginState = -1;

	/**
	 * Sync profile of last upload. Format: chat, group chat and wifi only
	 * flags, each "1" or "0".
	 */
	private static String lastUploadedProfile = null;

	/**
	 * Get whether sync chat message is enabled.
	 */
	public static boolean isChatSyncEnabled() {
		// The flags are stored as strings, and Boolean.parseBoolean gives true only for "true"
		// (any case), so any other stored text reads as disabled. A missing key falls back to the
		// default given here.
		return Boolean.parseBoolean(AppContext.getPreference(
				"webyouni_sync_chat", "true"));
	}

	/**
	 * Get whether sync group chat message is enabled.
	 */
	public static boolean isGroupChatSyncEnabled() {
		return Boolean.parseBoolean(AppContext.getPreference(
				"webyouni_sync_groupchat", "true"));
	}

	/**
	 * Get whether user set only wifi sync.
	 */
	public static boolean isOnlyWifiSync() {
		// Wifi-only defaults to false, so a fresh install syncs on any network.
		return Boolean.parseBoolean(AppContext.getPreference(
				"webyouni_only_wifi_sync", "false"));
	}

	/**
	 * Set whether sync chat message.
	 */
	public static void setChatSyncEnabled(boolean enable) {
		// Only the stored string changes here; the server hears of it when the next performSync
		// finds the profile different from lastUploadedProfile.
		AppContext.putPreference("webyouni_sync_chat",
				String.valueOf(enable));
	}

	/**
	 * Set whether sync group chat message.
	 */
	public static void setGroupChatSyncEnabled(boolean enable) {
		AppContext.putPreference("webyouni_sync_groupchat",
				String.valueOf(enable));
	}

	/**
	 * Set whether only sync while wifi enabled.
	 */
	public static void setOnlyWifiSync(boolean onlyWifi) {
		AppContext.putPreference("webyouni_only_wifi_sync",
				String.valueOf(onlyWifi));
	}

	/**
	 * Does nothing unless the current user status counts as web online. The "force" extra is read
	 * back by startSyncFromBundle when the service handles the action.
	 */
	public static void startSyncService(final Context context, boolean force) {
		int onlineStatus = UserStatusUtils.getCurrentUserStatus(context, false);
		if (!StatusManager.isWebOnline(onlineStatus)) {
			return;
		}

		Intent intent = new Intent(context, YouniService.class);
		intent.setAction("com.quararex.youni.SYNC_WEB_MESSAGE_ACTION");
		intent.putExtra("is_async", true);
		intent.putExtra("force", force);
		context.startService(intent);
	}

	/**
	 * Turns the service extras back into a sync type: force=true becomes "force", which skips the
	 * interval check and syncs both chat kinds; otherwise null, meaning sync whatever the
	 * preferences enable.
	 */
	public static void startSyncFromBundle(Context context, Bundle bundle) {
		if (bundle != null && bundle.getBoolean("force")) {
			syncInBackground(context, "force");
		} else {
			syncInBackground(context, null);
		}
	}

	/**
	 * Start a background thread to sync web chat messages.
	 * 
	 * @param context
	 *            A context instance.
	 * @param type
	 *            Only sync type messages.
	 */
	public static void syncInBackground(final Context context, final String type) {
		// The check and the set of syncing happen under one class lock, so only one caller gets
		// past while a sync runs; the others return at once and are not queued.
		synchronized (WebSyncManager.class) {
			if (syncing) {
				return;
			}
			syncing = true;
		}

		// Skip if the last sync started within the interval, except it's force type.
		if (!"force".equals(type)
				&& (System.currentTimeMillis() - lastSyncStartTime < syncIntervalMillis)) {
			// syncing must be cleared on this early return, or no later sync could start. Example:
			// with the last start at 100000 ms, a call at 105000 gives 5000 < 10000 and is
			// skipped, while a call at 110000 gives exactly 10000 and runs.
			synchronized (WebSyncManager.class) {
				syncing = false;
			}
			return;
		}

		// The interval is measured from when a sync began, not from when it finished.
		lastSyncStartTime = System.currentTimeMillis();

		new Thread() {
			@Override
			public final void run() {
				// The boolean result is ignored; syncing is cleared once performSync returns so
				// the next request can run.
				performSync(context, type);
				synchronized (WebSyncManager.class) {
					syncing = false;
				}
			}
		}.start();
	}

	/**
	 * Sync web chat, this method will connect network server, should only be
	 * called in a thread.
	 * 
	 * @param context
	 *            A context instance.
	 * @param type
	 *            Only sync type messages.
	 * @return True if sync successful.
	 */
	private static boolean performSync(Context context, String type) {
		// Without the user's own number there is nothing to address the server with, so nothing is
		// sent.
		String selfPhone = AccountUtils.getSelfPhoneNumber();
		// Invalid user phone.
		if (selfPhone == null || selfPhone.equals("")) {
			return false;
		}

		// Check network status.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stops before any request when there is no active network or it reports unavailable.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return false;
		}

		// Check if need update sync profile.
		boolean chatSync = isChatSyncEnabled();
		boolean groupChatSync = isGroupChatSyncEnabled();
		boolean onlyWifi = isOnlyWifiSync();

		// Loaded once from the services preferences. The empty default never equals a
		// three-character profile, so the first sync after install always uploads.
		if (lastUploadedProfile == null) {
			SharedPreferences preferences = ActivityStack
					.getServicesPreferences(context);
			lastUploadedProfile = preferences.getString(
					"last_upload_sync_profile", "");
		}

		// One character per flag in the order chat, group chat, wifi-only. Example: chat on, group
		// off, wifi-only on gives "101".
		String newProfile = (chatSync ? "1" : "0") + (groupChatSync ? "1" : "0")
				+ (onlyWifi ? "1" : "0");
		// The upload happens only when the profile differs from the last successful one. After a
		// failed upload lastUploadedProfile is left alone, so the next sync tries again.
		if (!newProfile.equals(lastUploadedProfile)) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("chat", chatSync ? "1" : "0");
			parameters.put("groupchat", groupChatSync ? "1" : "0");
			parameters.put("wifionly", onlyWifi ? "1" : "0");

			// The node parameter is the own number, encrypted with the key bytes from
			// AppInfo.getAppLabel and hex-encoded. If UTF-8 encoding throws, the plain number is
			// sent and encrypt is reported as "0".
			String node = AccountUtils.getSelfPhoneNumber();
			boolean encrypt = false;
			try {
				node = CryptoUtils
						.toHex(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), node
								.getBytes("utf-8")));
				encrypt = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			parameters.put("node", node);
			parameters.put("encrypt", encrypt ? "1" : "0");
			parameters.put("resource", "android");

			String url = "http://sync.example/message/web/sync/profile";
			String response = HttpUtils.postForm(context, url, parameters);
			// Success is judged only by whether the body contains the word "success"; status codes
			// are not examined here.
			if (response != null && !response.equals("")
					&& response.contains("success")) {
				// Saved with commit so a restart does not upload the same profile again.
				ActivityStack.getServicesPreferences(context).edit()
						.putString("last_upload_sync_profile", newProfile)
						.commit();
				lastUploadedProfile = newProfile;
			}

		}

		// Check network type when only wifi sync enabled.
		if (onlyWifi
				&& !"wifi".equalsIgnoreCase(networkInfo.getTypeName())) {
			// The profile upload above still runs on mobile data; only the message download is
			// blocked when wifi-only is set and the active network's type name is not "wifi".
			return false;
		}

		boolean singleSync = false;
		boolean groupSync = false;

		// "force" syncs both kinds whatever the preferences say. Otherwise a null type syncs every
		// enabled kind, and "chat" or "groupchat" limits it to that kind. Example: type "chat"
		// with chat sync disabled leaves both false, and the method returns false.
		if ("force".equals(type)) {
			singleSync = true;
			groupSync = true;
		} else {
			singleSync = chatSync
					&& (type == null || "chat".equals(type));
			groupSync = groupChatSync
					&& (type == null || "groupchat".equals(type));
		}

		// Nothing to sync.
		if (!singleSync && !groupSync) {
			return false;
		}
		// One client is shared by both fetches and by every page they request; connecting may take
		// up to 20 s and each read up to 30 s.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

		// Base url of sync web messages.
		String baseUrl = "http://sync.example/message/web/sync/encrypt?node="
				+ encrypt(selfPhone) + "&encrypt=true&recource=android";

		// fetch the single chat messages
		if (singleSync) {
			// Single chat is fetched before group chat, and each call keeps paging until the
			// server reports no more.
			fetchMessages(context, httpClient, baseUrl, false);
		}
		// fetch the group chat messages
		if (groupSync) {
			fetchMessages(context, httpClient, baseUrl, true);
		}

		// The finish toast is shown for forced syncs even when a fetch failed, because
		// fetchMessages swallows its errors.
		if ("force".equals(type)) {
			AppContext.showToast(R.string.webyouni_sync_finish_hint,
					Toast.LENGTH_SHORT);
		}

		// True means the fetches were attempted, not that any message arrived.
		return true;
	}

	/**
	 * Encrypt a text with the app key and hex encode it.
	 * 
	 * @param text
	 *            the input text.
	 * @return the encrypted text.
	 */
	private static String encrypt(String text) {
		// If UTF-8 encoding throws, the input is returned unchanged.
		try {
			text = CryptoUtils.toHex(CryptoUtils.encrypt(
					AppInfo.getAppLabel(AppContext.getInstance()), text.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return text;
	}

	/**
	 * Decrypt a hex encoded text with the app key.
	 * 
	 * @param text
	 *            the input text.
	 * @return the decrypted text.
	 */
	private static String decrypt(String text) {
		// On an encoding or I/O failure the hex input is returned unchanged; other runtime
		// exceptions reach the caller.
		try {
			text = new String(CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()),
					CryptoUtils.fromHex(text)), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Fetch web chat messages, this method will be called recursive until
	 * server return no more messages to sync.
	 */
	private static void fetchMessages(Context context,
			DefaultHttpClient httpClient, String baseUrl, boolean isGroupChat) {
		// The resume point is the cached last-sync timestamp for that kind, which is 0 when none
		// has been stored.
		String requestUrl = isGroupChat ? (baseUrl
				+ "&type=groupchat&timestamp=" + getLastSyncTime(context,
				isGroupChat)) : (baseUrl + "&type=chat&timestamp=" + getLastSyncTime(
				context, isGroupChat));
		HttpGet request = new HttpGet(HttpUtils.serverUrl(requestUrl));
		request.addHeader("User-Agent-YN", UserAgentUtils.getUserAgent());

		try {
			// A status other than 200 ends paging for this kind without an error.
			HttpResponse response = httpClient.execute(request);
			int resultCode = response.getStatusLine().getStatusCode();
			if (resultCode == 200) {
				// parse server response, if has more packets, sync continue.
				InputStream in = response.getEntity().getContent();
				// Recursion goes one level per page. parseSyncResponse stores the page's last
				// timestamp before it returns, so the nested call asks for the next page.
				if (parseSyncResponse(context, in, isGroupChat)) {
					fetchMessages(context, httpClient, baseUrl, isGroupChat);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Aborting in finally releases the request's connection on every exit, including after
			// exceptions and non-200 responses.
			request.abort();
		}
	}

	/**
	 * Parse web sync server response.
	 * 
	 * @param context
	 *            Context instance.
	 * @param in
	 *            The sync response stream.
	 * @param isGroupChat
	 *            Whether sync group chat messages.
	 * @return true if has more packets, sync process should go on.
	 */
	private static boolean parseSyncResponse(Context context, InputStream in,
			boolean isGroupChat) {
		// lastTimeStamp stays 0 unless the header attribute parses; a value of 0 is never saved.
		boolean hasMorePackets = false;
		long lastTimeStamp = 0;
		StringBuilder log = new StringBuilder(1024);
		StringBuilder sb = new StringBuilder(1024);
		log.append("\r\n----------------start---------------\r\n");

		try {
			log.append("1,");
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			log.append("2,");
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			log.append("3,");
			parser.setInput(in, "utf-8");
			log.append("4,");
			int count = 0;
			boolean encrypt = false;

			// packets document start.
			if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
				log.append("5,");
				int eventType = parser.next();
				log.append("6,");
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equals("packets")) {
					try {
						log.append("7,");
						// Both numbers are parsed in one try. If count fails, the timestamp is
						// never read and nothing is saved. If only the timestamp fails, count
						// keeps its parsed value.
						count = Integer.parseInt(parser.getAttributeValue("",
								"count"));
						log.append("8,");
						lastTimeStamp = Long.parseLong(parser.getAttributeValue(
								"", "last-timestamp"));
						log.append("9,");
					} catch (NumberFormatException e) {
						log.append("format timestamp is error.");
					}
					log.append("10,");
					// If the first element is not "packets", all defaults stand: count 0, no
					// messages read, and no further page.
					hasMorePackets = "1".equals(parser.getAttributeValue("",
							"sync"));
					log.append("11,");
					encrypt = "1".equals(parser.getAttributeValue("",
							"encrypt"));
					log.append("12,");
				}
			}

			// count only decides whether to read the body; the messages actually used are those
			// found before </packets> or the end of the document.
			if (count > 0) {
				ArrayList<XMessage> messages = new ArrayList<XMessage>();

				boolean over = false;
				while (!over) {
					sb.delete(0, sb.length());
					int eventType = parser.next();
					sb.append("13,");
					// message start.
					if (eventType == XmlPullParser.START_TAG) {
						sb.append("14,");
						if (parser.getName().equals("message")) {
							sb.append("15,");
							org.jivesoftware.smack.c.e mess = org.jivesoftware.smack.f.e
									.a(parser);
							sb.append("16,");
							// When the header announced encryption, two fields of the parsed
							// message are passed through decrypt and written back before the type
							// is checked.
							if (encrypt) {
								sb.append("17,");
								mess.h(decrypt(mess.i()));
								sb.append("18,");
								mess.g(decrypt(mess.h()));
								sb.append("19,");
							}

							// Only chat and groupchat messages are collected; all other types are
							// dropped.
							if (org.jivesoftware.smack.c.e.b_2.chat.equals(mess
									.b())) {
								sb.append("20,");
								messages.add(XMessage.fromEnvelope(mess,
										context));
								sb.append("21,");
							} else if (org.jivesoftware.smack.c.e.b_2.groupchat.equals(mess
									.b())) {
								sb.append("22,");
								if (mess.e() != null
										|| (mess.c() == null && mess.d() == null)) {
									sb.append("24,");
									messages.add(XMessage.fromEnvelope(mess,
											context));
								}
								sb.append("23,");
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// Only the closing "packets" tag or the end of the document stops the
						// loop; other end tags are ignored.
						sb.append("25,");
						// packets list end.
						if (parser.getName().equals("packets")) {
							sb.append("26,");
							over = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						sb.append("27,");
						over = true;
					}
				}

				if (messages.size() > 0) {
					log.append("28,");
					// Save the single chat messages again without the system database when the system insert failed.
					if (saveMessages(context, messages,
							SmsHelper.isDefaultSmsApp()) == 1) {
						for (int k = messages.size() - 1; k >= 0; k--) {
							if ("Groupchat".equals(messages.get(k).getType())) {
								messages.remove(k);
							}
						}
						saveMessages(context, messages, false);
					}
					log.append("29,");
				}
			}
			log.append("30,");
			// The stream is closed only on the success path.
			in.close();
		} catch (XmlPullParserException e) {
			// Any parse or save error sets lastTimeStamp to 0, so finally skips saving it, and
			// returns false, which stops paging. The next sync asks again from the previous
			// timestamp.
			lastTimeStamp = 0;
			return false;
		} catch (Exception e) {
			lastTimeStamp = 0;
			return false;
		} finally {
			// This also runs on the normal path, so the timestamp is stored before hasMorePackets
			// is returned.
			if (lastTimeStamp > 0) {
				setLastSyncTime(context, isGroupChat, lastTimeStamp);
			}
		}

		return hasMorePackets;
	}

	/**
	 * Bulk inserts the messages.
	 * @param context
	 * @param messages
	 * @param toSystemDb Whether single chat messages go to the system sms database.
	 * @return 0 when done or nothing to insert, 1 when inserting into the system sms database failed.
	 * @throws Exception
	 */
	private static int saveMessages(Context context,
			ArrayList<XMessage> messages, boolean toSystemDb) throws Exception {
		// The own number decides each message's direction and filters out messages from self to
		// self.
		String currentUser = AccountUtils.getSelfPhoneNumber();

		StringBuilder sb = new StringBuilder(2048);
		StringBuilder sb2 = new StringBuilder(2048);
		int size = messages.size();
		// chatList rows go to the app's own provider (index 0 below) and cvSystemList rows go to
		// the system SMS provider (index 1). Group rows always go to chatList; single chat rows go
		// to cvSystemList only when toSystemDb is true.
		ArrayList<ContentValues> chatList = new ArrayList<ContentValues>();
		ArrayList<ContentValues> cvSystemList = null;
		if (toSystemDb) {
			// 存放需要存入系统短信数据库的消息
			cvSystemList = new ArrayList<ContentValues>();
		}
		sb.append("100-------------" + toSystemDb + "\r\n");
		ContentValues cv;
		// threadId and beforeAddress carry over between iterations. A message for the same room or
		// address as the one before reuses the thread id without another lookup. Group and single
		// messages share beforeAddress.
		long threadId = 0;
		long time;
		String type;
		String to;
		String address;
		String from;
		String body;
		String subject;
		AttachmentRecord attachment;
		// Attachments and extensions are kept with the selection arguments protocol, date and
		// packet id, which are used after the insert to find each message's row id.
		HashMap<AttachmentRecord, String[]> cvsAttachment = new HashMap<AttachmentRecord, String[]>();
		HashMap<MessageExtension, String[]> cvsMessageExt = new HashMap<MessageExtension, String[]>();
		String threadJid;
		String msgtype;
		// Latest message time per room, applied to the rooms once all inserts have finished.
		HashMap<String, Long> groupmap = new HashMap<String, Long>();
		String roomJid;
		RoomItem room;
		String beforeAddress = null;
		for (int i = 0; i < size; i++) {
			try {
				cv = new ContentValues();

				sb2.append("1,i:" + i + "\r\n");
				XMessage item = messages.get(i);
				from = item.getFrom();
				address = from;
				sb2.append("3,from" + from + "\r\n");
				to = item.getTo();

				// A message with an empty sender or recipient is skipped.
				if (from == null || from.length() == 0 || to == null
						|| to.length() == 0) {
					sb.append("00-0 from:" + from + "to:" + to + "i:" + i + "\r\n");
					continue;
				}

				sb2.append("4" + "\r\n");

				// A positive mSequence is used as the stored date; otherwise the local clock is
				// used.
				if (item.mSequence > 0) {
					time = item.mSequence;
				} else {
					time = System.currentTimeMillis(); // 否则用本机时间
				}

				sb2.append("7,cv:" + cv + ",time=" + time + "\r\n");
				cv.put("date", time);
				threadJid = null;

				if ("Groupchat".equals(item.getType())) {
					sb2.append("8,type=" + item.getType() + ",from=" + from + ",to=" + to + "\r\n");

					// FROM: room@conference.example/nick
					if (from.contains("conference.example")) {
						sb2.append("9,from:" + from + "\r\n");
						int index = from.indexOf("/");
						sb2.append("10,index=" + index + "\r\n");
						if (index != -1) {
							sb2.append("11,index:" + index + "\r\n");
							String nick = from.substring(index + 1);
							sb2.append("12,address=" + nick + "\r\n");
							address = MucHelper.toMucJid(nick);
							sb2.append("13,address=" + address + "\r\n");
							roomJid = from.substring(0, index);
							sb2.append("14.roomJid" + roomJid + "\r\n");
						} else {
							sb2.append("14.1 roomJid" + from + "\r\n");
							roomJid = from;
						}
						sb2.append("15,address=" + address + ",selfphone=" + currentUser + "\r\n");
						// A nick equal to the own number marks an outgoing message (type 2) stored
						// under the room address. Any other nick is incoming (type 1), and the
						// address is the member jid from MucHelper.toMucJid.
						if (AccountUtils.isSameNumber(address, currentUser)) {
							sb2.append("16" + "\r\n");
							type = "2";
							address = roomJid;
						} else {
							type = "1";
						}
						sb2.append("17,type=" + type + "\r\n");
					} else if (to.contains("conference.example")) {
						// TO: room@conference.example
						sb2.append("18" + "\r\n");
						// A message addressed to a room is treated as sent by this user.
						roomJid = to;
						sb2.append("18.1 roomJid" + roomJid + "type=2\r\n");
						address = roomJid;
						type = "2";
					} else {
						// A group message with no conference address on either side is skipped.
						sb.append("00-1 roomJid is null+ i:" + i + "\r\n");
						continue;
					}
					if (roomJid == null) {
						sb.append("00-2 roomJid is null+ i:" + i + "\r\n");
						continue;
					}
					// The thread is looked up or created only when the room differs from the
					// previous message's.
					if (beforeAddress == null || !roomJid.equals(beforeAddress)) {
						sb2.append("19,beforeAddress=" + beforeAddress + ",roomJid=" + roomJid + "\r\n");
						threadId = Threads.getOrCreateThreadId(context, roomJid);
						sb2.append("20,threadid;" + threadId + "\r\n");
						sb2.append("21\r\n");
						beforeAddress = roomJid;
					}
					// Each row gets its id from Threads.allocateId before insertion.
					long id = Threads.allocateId(context, 0);
					sb2.append("22,mesageid:" + id + "\r\n");
					cv.put("_id", id);
					sb2.append("23\r\n");
					sb2.append("24,threadId=" + threadId + "\r\n");
					cv.put("thread_id", threadId);
					sb2.append("25,roomJid=" + roomJid + "\r\n");
					cv.put("e_d2", roomJid);
					sb2.append("26\r\n");
					cv.put("e_d1", "sms");
					sb2.append("27\r\n");
					room = RoomCache.getInstance().getRoom(roomJid);
					sb2.append("28,room=" + room + ",roomJid=" + roomJid);
					// Request room info when the room is unknown locally.
					if (room == null || room.status != 0) {
						sb2.append("29\r\n");
						Intent intent = new Intent(context, YouniService.class);
						intent.setAction("com.youni.muc.MUC_GET_ROOM_INFO");
						intent.putExtra("is_async", true);
						intent.putExtra("room_jid", roomJid);
						context.startService(intent);
						sb2.append("30\r\n");
					}
					sb2.append("30.1 roomJid=" + roomJid + "\r\n");
					// Keep the latest message time of each room.
					if (groupmap.containsKey(roomJid)) {
						sb2.append("31,time=" + time + ",lasttime=" + groupmap.get(roomJid) + "\r\n");
						if (groupmap.get(roomJid) < time) {
							sb2.append("32\r\n");
							groupmap.put(roomJid, time);
							sb2.append("33\r\n");
						}
					} else {
						sb2.append("33.1,roomJid=" + roomJid + ",time=" + time + "\r\n");
						groupmap.put(roomJid, time);
						sb2.append("32\r\n");
					}
					// threadJid is set only for group messages, so only group reward extensions
					// carry a room jid.
					threadJid = roomJid;
					msgtype = "youni_web_g";
				} else {
					sb2.append("31-1,from:" + from + "\r\n");
					// The counterpart is the part of the sender before "@"; a sender without "@"
					// is used whole.
					int index = from.indexOf("@");
					sb2.append("32-2, index:" + index + "\r\n");
					if (index != -1) {
						sb2.append("32-3\r\n");
						address = from.substring(0, index);
						sb2.append("34\r\n");
					} else {
						sb2.append("34.1 from=" + from + "\r\n");
					}
					if (address == null) {
						sb.append("00:02 addres is null i:" + i + "\r\n");
						continue;
					}
					sb2.append("35,address:" + address + "selfPhone" + currentUser + "\r\n");
					// A message sent by this user is outgoing, and the counterpart is taken from
					// the recipient the same way. A message from self to self is dropped.
					if (AccountUtils.isSameNumber(address, currentUser)) // from自己
					{
						sb2.append("36,to:" + to + "\r\n");
						index = to.indexOf("@");
						sb2.append("37,index=" + index + "\r\n");
						if (index != -1) {
							sb2.append("38" + "\r\n");
							address = to.substring(0, index);
							sb2.append("39" + "\r\n");
						} else {
							sb2.append("39.1 address=" + to + "\r\n");
							address = to;
						}
						boolean isUs = AccountUtils.isSameNumber(address, currentUser);
						if (isUs) { // 自己给自己发消息 丢弃
							sb2.append("39-1" + "\r\n");
							continue;
						}
						type = "2";
					} else {
						type = "1"; //消息类型：1=接收 2=发送
					}
					sb2.append("40,type=" + type + "\r\n");
					// Country codes are added only to addresses that SmsHelper.isRobotAddress does
					// not flag.
					if (!SmsHelper.isRobotAddress(address)) {
						sb2.append("41,address:" + address + "\r\n");
						address = PhoneUtils.addCountryCode(context, address);
						sb2.append("42,address=" + address + "\r\n");
					}

					sb2.append("43,cvSystemList=" + cvSystemList + "\r\n");
					// _id, thread_id and the e_d fields are set only for rows bound for the app
					// store. Rows for the system SMS provider are left without them.
					if (cvSystemList == null) {
						sb2.append("44,beforeAddress=" + beforeAddress + ",address=" + address + "\r\n");
						if (beforeAddress == null || !address.equals(beforeAddress)) {
							sb2.append("45" + "\r\n");
							threadId = Threads.getOrCreateThreadId(context, address);
							sb2.append("46,threadId=" + threadId + "\r\n");
							sb2.append("47" + "\r\n");
							beforeAddress = address;
						}
						long id = Threads.allocateId(context, 0);
						sb2.append("48,messageid=" + id + "\r\n");
						cv.put("_id", id);
						sb2.append("49,threadId=" + threadId + "\r\n");
						cv.put("thread_id", threadId);
						sb2.append("50,address=" + address + "\r\n");
						cv.put("e_d2", address);
						sb2.append("51" + "\r\n");
						cv.put("e_d1", "sms");
						sb2.append("52" + "\r\n");
					}
					msgtype = "youni_web";
				}
				sb2.append("53,msgtype=" + msgtype + ",type=" + type + ",address=" + address + ",read=true" + "\r\n");
				// Protocol "youni_web" or "youni_web_g" tells single from group rows, type holds 1
				// for received or 2 for sent, and every synced row is stored as read.
				cv.put("protocol", msgtype);
				cv.put("type", type);
				cv.put("address", address);
				cv.put("read", 1);
				sb2.append("54" + "\r\n");

				// For an attachment, the body and subject are rewritten by
				// AttachmentHelper.updateAttachmentMessage on a MessageObject copy, and the record
				// is kept for linking once its row id is known.
				attachment = item.toAttachment();
				if (attachment != null) {
					cvsAttachment.put(attachment, new String[] { msgtype,
							String.valueOf(time), String.valueOf(item.getPacketId()) });
					MessageObject newMsg = new MessageObject();
					sb2.append("55" + "\r\n");
					newMsg.setBody(item.getBody());
					sb2.append("56" + "\r\n");
					newMsg.setSubject(item.getSubject());
					sb2.append("57" + "\r\n");
					newMsg.setAttachment(attachment);
					sb2.append("58" + "\r\n");
					AttachmentHelper.updateAttachmentMessage(context, newMsg, null);
					sb2.append("59" + "\r\n");

					body = newMsg.getBody();
					sb2.append("60" + "\r\n");
					subject = newMsg.getSubject();
					sb2.append("61" + "\r\n");
				} else {
					sb2.append("62" + "\r\n");
					body = item.getBody();
					sb2.append("63" + "\r\n");
					subject = item.getSubject();
					sb2.append("64" + "\r\n");
				}
				sb2.append("65" + "\r\n");
				// A reward becomes a type 4 MessageExtension holding the payment JSON in data3,
				// plus the room jid in data2 for group messages. The subject is also passed
				// through MessageExtension.addRecipient with 4.
				if (item.reward != null) {
					sb2.append("66" + "\r\n");
					MessageExtension cloudMarker = new MessageExtension();
					cloudMarker.type = 4;
					sb2.append("67" + "\r\n");
					if (threadJid != null) {
						sb2.append("68" + "\r\n");
						item.reward.payment.roomJid = threadJid;
						sb2.append("69" + "\r\n");
						cloudMarker.data2 = threadJid;
					}
					sb2.append("70" + "\r\n");
					cloudMarker.data3 = item.reward.payment.toJson();
					sb2.append("71" + "\r\n");
					subject = MessageExtension.addRecipient(subject, 4);
					sb2.append("72" + "\r\n");
					cvsMessageExt.put(cloudMarker, new String[] { msgtype,
							String.valueOf(time), String.valueOf(item.getPacketId()) });
					sb2.append("73" + "\r\n");
				}
				sb2.append("74" + "\r\n");
				if (body != null) {
					sb2.append("75,body=" + body + "\r\n");
					cv.put("body", body);
					sb2.append("76" + "\r\n");
				}
				if (subject != null) {
					sb2.append("77,subject=" + subject + "\r\n");
					cv.put("subject", subject);
					sb2.append("78" + "\r\n");
				}
				sb2.append("78.1 " + "jid=" + item.getPacketId() + "\r\n");
				// Storing the packet id in service_center gives the protocol/date/service_center
				// key that the queries below use to find the inserted row.
				cv.put("service_center", item.getPacketId());
				sb2.append("79" + "\r\n");

				if (cvSystemList != null && !"Groupchat".equals(item.getType())) {
					sb2.append("80" + "\r\n");
					cvSystemList.add(cv); // 将需要存入系统短信数据库的消息存入到cvSystemlist列表中
					sb2.append("81" + "\r\n");
				} else {
					sb2.append("82" + "\r\n");
					chatList.add(cv);
					sb2.append("83" + "\r\n");
				}
				sb2.append("84" + "\r\n");
			} catch (Exception e) {
				// Skip a message that can not be converted.
				continue;
			}
		}
		sb.append("101,");
		// Returns 0 without touching any provider when no row was collected.
		if (chatList.size() == 0
				&& (cvSystemList == null || cvSystemList.size() == 0)) {
			return 0;
		} else {
			sb.append("102,");
		}

		// Each row's date and protocol are handed to MsgInfoClient.putMessage before insertion,
		// but only when the app's API object exists.
		MsgInfoClient helper = ((AppContext) context.getApplicationContext())
				.getSmsApi();
		if (helper != null) {
			for (ContentValues content : chatList) {
				sb.append("102.1 " + "fd=" + content.getAsLong("date") + ",fp=" + content.getAsString("protocol") + "\r\n");
				helper.putMessage(content.getAsLong("date").longValue(), content
						.getAsString("protocol"));
			}
			if (cvSystemList != null) {
				for (ContentValues content : cvSystemList) {
					sb.append("102.2 " + "fd=" + content.getAsLong("date") + ",fp=" + content.getAsString("protocol") + "\r\n");
					helper.putMessage(content.getAsLong("date").longValue(), content
							.getAsString("protocol"));
				}
			}
		}

		sb.append("103," + "\r\n");
		// pending holds the provider index only while bulkInsert runs and is -1 otherwise. The
		// catch block uses it to tell a failed system SMS insert (1) from any other failure.
		int pending = -1;
		try {
			Uri[] yml = new Uri[]{Threads.YmsColumns.CONTENT_URI, Uri.parse("content://sms/")};
			int smsStatue;
			// The loop visits only as many providers as SmsHelper.getMmsMode returns. Example: a
			// value of 1 inserts chatList only and leaves cvSystemList unsaved.
			smsStatue = SmsHelper.getMmsMode();
			sb.append("103 " + "smsStatue=" + smsStatue + "\r\n");
			ContentValues[] cvs;
			for (int i = 0; i < smsStatue; i++) {
				sb.append("104," + "i:" + i + "\r\n");
				if (i == 0) {
					if (chatList.isEmpty()) {
						sb.append("104.1" + "\r\n");
						continue;
					} else {
						cvs = chatList.toArray(new ContentValues[0]);
					}
				} else {
					if (cvSystemList == null || cvSystemList.isEmpty()) {
						continue;
					} else {
						cvs = cvSystemList.toArray(new ContentValues[0]);
					}
				}
				sb.append("104.2 " + "cvs=" + cvs + "\r\n");
				if (cvs == null) continue;
				sb.append("105,");
				pending = i;
				// Each list is inserted in one bulkInsert call into the provider for this pass.
				context.getContentResolver().bulkInsert(yml[i], cvs);
				pending = -1;
				sb.append("106,");
				sb.append("107,");
				// After each insert, every attachment is looked up in the provider just filled by
				// protocol, date and packet id. The first matching row's id is set on the record
				// before AttachmentDao.insert. A failure here stops the remaining links but keeps
				// the inserted messages.
				if (cvsAttachment.size() > 0) {
					try {
						sb.append("108,");
						ContentResolver cr = context.getContentResolver();
						sb.append("109,");
						for (Map.Entry<AttachmentRecord, String[]> entry : cvsAttachment
								.entrySet()) {
							sb2.delete(0, sb2.length());
							sb2.append("200,");
							AttachmentRecord content = entry.getKey();
							sb2.append("201,");
							String[] selectionArgs = entry.getValue();
							sb2.append("202,");
							Cursor cursor = cr.query(yml[i], new String[] { "_id" },
									"protocol = ? and date = ? and service_center = ?",
									selectionArgs, null);
							sb2.append("203,");
							if (cursor != null) {
								sb2.append("204,");
								try {
									sb2.append("205,");
									if (cursor.moveToFirst()) {
										long mid = cursor.getLong(0);
										content.setMessageId(mid);
										AttachmentDao.insert(context, content);
									}
								} finally {
									cursor.close();
									sb2.append("206,");
								}
							}
						}
					} catch (Exception e) {
						// Stop linking attachments, the messages are already inserted.
					}
				}
				// Extensions are linked the same way, copying the row's id, thread id and date
				// into the extension before MessageExtension.insert.
				if (cvsMessageExt.size() > 0) {
					try {
						sb.append("110,");
						ContentResolver cr = context.getContentResolver();
						for (Map.Entry<MessageExtension, String[]> entry : cvsMessageExt
								.entrySet()) {
							sb2.delete(0, sb2.length());
							sb2.append("207,");
							MessageExtension content = entry.getKey();
							sb2.append("208,");
							String[] selectionArgs = entry.getValue();
							sb2.append("209,");
							Cursor cursor = cr.query(yml[i], new String[] {
									"_id", "thread_id", "date" },
									"protocol = ? and date = ? and service_center = ?",
									selectionArgs, null);
							sb2.append("210,");
							if (cursor != null) {
								sb2.append("211,");
								try {
									sb2.append("211-2,");
									if (cursor.moveToFirst()) {
										sb2.append("212,");
										content.mid = cursor.getLong(0);
										sb2.append("213,");
										content.threadId = cursor.getLong(1);
										sb2.append("214,");
										content.data1 = cursor.getLong(2);
										sb2.append("215,");
										MessageExtension.insert(AppContext.getInstance(), content);
										sb2.append("216,");
									}
								} finally {
									cursor.close();
									sb2.append("217,");
								}
							}
						}
					} catch (Exception e) {
						// Stop linking extensions, the messages are already inserted.
					}
				}
			}
			// Room times are updated only after every insert pass has succeeded.
			if (groupmap.size() > 0) {
				for (Map.Entry<String, Long> entry : groupmap.entrySet()) {
					MucHelper.updateRoomTime(context, entry.getKey(), entry.getValue().longValue());
				}
			}
			sb2.append("have finish-------------" + "\r\n");
			return 0;
		} catch (Exception e) {
			// Only a failure during the system SMS bulk insert becomes the return value 1 for the
			// retry in parseSyncResponse. Every other failure is rethrown.
			if (pending == 1) {
				return 1;
			}
			throw e;
		}
	}

	/**
	 * Get the parameter time of last successfully sync.
	 */
	private static long getLastSyncTime(Context context, boolean isGroupChat) {
		// Read lazily with -1 as the "not loaded" marker. A missing key gives 0, so the first
		// request asks from the beginning.
		if (isGroupChat) {
			if (groupChatLastSyncTime == -1) {
				SharedPreferences preferences = ActivityStack
						.getServicesPreferences(context);
				if (preferences
						.contains("webyouni_sync_groupchat_last_time")) {
					groupChatLastSyncTime = preferences.getLong(
							"webyouni_sync_groupchat_last_time", 0);

				} else {
					groupChatLastSyncTime = 0;
				}
			}
			return groupChatLastSyncTime;
		} else {
			if (chatLastSyncTime == -1) {
				SharedPreferences preferences = ActivityStack
						.getServicesPreferences(context);
				if (preferences
						.contains("webyouni_sync_chat_last_time")) {
					chatLastSyncTime = preferences.getLong(
							"webyouni_sync_chat_last_time", 0);

				} else {
					chatLastSyncTime = 0;
				}
			}
			return chatLastSyncTime;
		}
	}

	/**
	 * Record the parameter time.
	 */
	private static void setLastSyncTime(Context context, boolean isGroupChat,
			long time) {
		// The preference is written with commit before the cache changes, so the value returned by
		// getLastSyncTime matches what was stored.
		SharedPreferences preferences = ActivityStack.getServicesPreferences(context);
		if (isGroupChat) {
			preferences.edit()
					.putLong("webyouni_sync_groupchat_last_time", time)
					.commit();
			groupChatLastSyncTime = time;
		} else {
			preferences.edit()
					.putLong("webyouni_sync_chat_last_time", time).commit();
			chatLastSyncTime = time;
		}
	}

	/**
	 * Record an received message.
	 */
	public static void recordReceivedMessage(final Context context,
			final String address, final long threadId) {
		// Empty addresses and the user's own number are not recorded.
		if (address == null || address.length() == 0
				|| AccountUtils.isSelfNumber(address)) {
			return;
		}

		SharedPreferences preferences = ActivityStack.getServicesPreferences(context);
		if (receivedMsgLog == null) {
			receivedMsgLog = preferences.getString(
					"receiver_web_msg_log", "");
		}

		String log = receivedMsgLog;
		// The log is the date followed by the addresses seen that day, e.g. "D,100,200". Appending
		// "," to the log lets the last entry match too: address 100 again on day D is skipped, and
		// a new day restarts the log as "D2,addr".
		String today = TimeFormatter.formatDate(System.currentTimeMillis());
		// check this message has processed.
		if (log.startsWith(today) && (log + ",").contains("," + address + ",")) {
			return;
		}

		if (!log.startsWith(today)) {
			log = today + "," + address;
		} else {
			log += "," + address;
		}

		preferences.edit()
				.putString("receiver_web_msg_log", log)
				.commit();
		receivedMsgLog = log;

		// The prompt message is inserted on a background thread, after the log has been updated so
		// a repeat call the same day returns early.
		new Thread() {
			@Override
			public final void run() {
				WebLoginMessage message = new WebLoginMessage(context);
				message.setAddress(address);
				message.setThreadId(threadId);
				NotificationHelper.insertMessage(context, message);
			}
		}.start();
	}

	/**
	 * Show the ongoing web login notification.
	 * 
	 * @param context
	 *            Context object.
	 * @param needNotify
	 *            Whether also notify the plugin, play sound and vibrate.
	 */
	public static void showLoginNotification(Context context, boolean needNotify) {
		// loginNotified, read and written under notifyLock, lets the notification be shown once
		// until cancelLoginNotification clears it.
		synchronized (notifyLock) {
			if (loginNotified) {
				return;
			}
			loginNotified = true;

			String title = context.getString(R.string.webyouni_login_successed_notifi_title);
			String content = context.getString(R.string.webyouni_login_successed_notifi_content);

			Notification notification = new Notification(
					R.drawable.webyouni_notify_icon, title,
					System.currentTimeMillis());

			Intent intent = new Intent(context, WebYouniLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, title, content,
					contentIntent);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The ongoing flag keeps the notification from being cleared by the user; id 10 must
			// match the id cancelled in cancelLoginNotification.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			nm.notify(10, notification);

			if (needNotify) {
				// The broadcast is sent for the first entry of PluginItem.items, followed by a
				// sound and a 200 ms vibration.
				PluginAdapter.sendPluginClickedBroadcast(PluginItem.items.get(0), true, context);
				SoundPlayer.playRawResource(context, R.raw.webyouni_online);
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(200);
			}

		}
	}

	/**
	 * Cancel login notification.
	 * 
	 * @param context
	 *            Context object.
	 */
	public static void cancelLoginNotification(Context context) {
		// The notification is cancelled and the flag reset only if it is currently shown.
		synchronized (notifyLock) {
			if (loginNotified) {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(10);
				loginNotified = false;
			}
		}
	}

	/**
	 * Set web logined state to true.
	 */
	public static void markLoggedIn(Context context) {
		// The preference is written only on the first transition to logged in; later calls find
		// the cached 1 and do nothing.
		if (!isLoggedIn(context)) {
			SharedPreferences preferences = ActivityStack
					.getUiPreferences(context);
			preferences.edit()
					.putInt("logined_web", 1)
					.commit();
			loginState = 1;
		}
	}

	/**
	 * Get whether user has logged into web.
	 */
	public static boolean isLoggedIn(Context context) {
		if (loginState == -1) {
			SharedPreferences preferences = ActivityStack
					.getUiPreferences(context);
			loginState = preferences.getInt("logined_web", 0);
		}
		// Only the stored value 1 counts as logged in.
		return loginState == 1 ? true : false;
	}

	public static void startWebAuth(Context context, String ticket,
			String validationCode) {
		// Both the ticket and the code must be non-empty before the auth screen opens. The flags
		// reuse an existing instance of that screen instead of stacking a new one, and the call is
		// followed by a sound and a 200 ms vibration.
		if (ticket == null || ticket.equals("") || validationCode == null
				|| validationCode.equals("")) {
			return;
		}

		Intent intent = new Intent(context, WebYouniAuthActivity.class);
		intent.putExtra("ticket", ticket);
		intent.putExtra("vcode", validationCode);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		SoundPlayer.playRawResource(context, R.raw.webyouni_auth);
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	/**
	 * Send the web login confirmation to the server.
	 * 
	 * @param context
	 *            Context object.
	 * @param ticket
	 *            Login ticket.
	 * @param validationCode
	 *            Validation code.
	 * @param state
	 *            State sent to the server.
	 * @return 0 when fail, 1 when success, -1 when error.
	 */
	public static int webLogin(Context context, String ticket,
			String validationCode, int state) {
		// Returns -1 when there is no account or encoding fails. The account and the ticket are
		// encrypted with the app label key and hex-encoded, and crc is the MD5 of the account
		// joined with the key bytes read as UTF-8. vcode and state are sent as plain text.
		String numAccount = AccountUtils.getNumAccount();
		if (numAccount == null || "".equals(numAccount)) {
			return -1;
		}

		String encryptNum;
		byte[] bytes = AppInfo.getAppLabel(AppContext.getInstance());
		String crc;
		try {
			encryptNum = CryptoUtils.toHex(CryptoUtils.encrypt(bytes, numAccount
					.getBytes("utf-8")));
			crc = Md5Util.md5(numAccount + new String(bytes, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return -1;
		}

		String url = "http://login.example/weblogin/clogin.json"
				+ "?numAccount=" + encryptNum + "&crc=" + crc;
		HashMap<String, String> parameters = new HashMap<String, String>();
		try {
			parameters.put("ticket", CryptoUtils.toHex(CryptoUtils.encrypt(bytes,
					ticket.getBytes("utf-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		parameters.put("vcode", validationCode);
		parameters.put("state", state + "");

		// Only a JSON resultCode of "0" returns 1. A null response, malformed JSON or any other
		// code returns 0.
		String response = HttpUtils.postForm(context, url, parameters);
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				String resultCode = json.getString("resultCode");
				if ("0".equals(resultCode)) {
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
}
