/*
 * Static helpers for group-chat rooms: they recognise and convert room addresses, save room and
 * system messages into the message provider, keep the room table and the in-memory RoomCache in
 * step, and fetch chat history over HTTP. Saving a message inserts a row under a thread found or
 * made for the sender, then stamps that room's last-activity column through updateRoomTime.
 * saveRoom hands off to updateRoom when RoomCache already holds the room, and both broadcast
 * intents only after rows really change. appendNodeParams and appendNodeInfo build the encrypted
 * parameters that history requests carry.
 */
package com.quararex.youni.modules.muc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.Base62Codec;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.messageitem.ThreadSaver;
import com.quararex.youni.providers.RoomProvider.RoomTable;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.FeatureFlags;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MucHelper {
	/**
	 * These domain strings are public and not final, so callers can reassign them; hasMucDomain,
	 * isMucJid and toMucJid read mucDomain afresh on each call.
	 */
	public static String mucDomain = "groupchat.mim.snda";
	/**
	 * The room domain with its dots removed, matched by hasCompactMucDomain.
	 */
	public static String mucDomainCompact = "groupchatmimsnda";
	public static String mucJidSuffix = "@groupchat.mim.snda";

	/**
	 * Returns the text before the first '@'; see getLocalPart for the null and no-'@' cases.
	 */
	public static String getRoomId(String subjid) {
		return getLocalPart(subjid);
	}

	/**
	 * This is a substring test, not a suffix test, so the domain anywhere in the input matches;
	 * null and empty give false.
	 */
	public static boolean hasMucDomain(String input) {
		if (input == null || input.length() == 0)
			return false;
		return input.contains(mucDomain);
	}
	
	public static boolean hasCompactMucDomain(String input){
		if (input == null || input.length() == 0)
			return false;
		return input.contains(mucDomainCompact);
	}

	/**
	 * The parameter hides the static mucDomain field, so only the argument is compared; null or
	 * empty counts as the default.
	 */
	public static boolean isMucDefault(String mucDomain) {
		if (TextUtils.isEmpty(mucDomain)) {
			// the default domain is muc.snda
			return true;
		}
		return "muc.snda".equals(mucDomain);
	}

	/**
	 * The flag picks one of two prefixes, so one room has two separate keys, e.g. room "r" gives
	 * "remind_upgrade1:r" or "remind_upgrade0:r".
	 */
	public static String getRemindUpgradeKey(String roomJid, boolean newindUpgrade) {
		return newindUpgrade ? "remind_upgrade1:" + roomJid : "remind_upgrade0:" + roomJid;
	}

	public static boolean isMucJid(String input) {
		if (input == null || input.length() == 0)
			return false;
		return input.contains(mucDomain);
	}

	public static String getLocalPart(String input) {
		if (input == null)
			return null;
		int i = input.indexOf("@");
		if (i < 0)
			return "";
		return input.substring(0, i);
	}

	/**
	 * Stores an incoming room message as a read, received row; a null or empty body is dropped
	 * with nothing written. The threadId argument is not used, because it is replaced by the
	 * thread for the sender.
	 */
	public static void saveMucMessage(Context context, String address,
			String body, long threadId, String from, String subject) {
		if (body == null || body.length() == 0)
			return;

		ContentValues values = new ContentValues();

		// A null address falls back to "muc.snda", the value isMucDefault treats as the default
		// domain.
		if(address != null)
			values.put("address", address);
		else
			values.put("address", "muc.snda");

		threadId = Threads.getOrCreateThreadId(context, from);
		values.put("thread_id", threadId);

		values.put("body", body);
		values.put("read", 1);
		values.put("e_d2", from);
		// The "seen" column is written only while that feature flag is on; otherwise the
		// provider's default applies.
		if (FeatureFlags.isEnabled("seen")) {
			values.put("seen", 1);
		}
		values.put("status", 0);
		values.put("type", 1);

		values.put("protocol", "youni");
		if (subject != null)
			values.put("subject", subject);
		// One timestamp serves both the message row and the room's last-activity value, so the two
		// match.
		long date = System.currentTimeMillis();
		values.put("date", date);
		Uri uri = context.getContentResolver().insert(
				Threads.YmsColumns.CONTENT_URI, values);
		// The room time moves only when the insert returned a URI; updateRoomTime matches room_jid
		// against from, so from is expected to be the room address.
		if (uri != null) {
			updateRoomTime(context, from, date);
		}
	}

	/**
	 * Stores a system notice for a room. Items that implement ThreadSaver store themselves; any
	 * other item goes through the provider insert, and the room time is updated only when a
	 * numeric row id comes back.
	 */
	public static void saveSystemMessage(Context context, ChatItem item,
			String from) {
		if (item == null)
			return;
		String body = item.getText();
		if (TextUtils.isEmpty(body))
			return;

		ContentValues values = new ContentValues();

		values.put("address", "muc.snda");
		values.put("protocol", "youni_center");
		values.put("service_center", "youni_center");
		values.put("thread_id", Threads.getOrCreateThreadId(context, from));
		long date = System.currentTimeMillis();
		values.put("date", date);
		values.put("e_d2", from);
		values.put("read", 1);
		values.put("status", 0);
		values.put("type", 1);
		values.put("body", body);
		// The subject column carries the item's full JSON alongside the plain text in body.
		values.put("subject", item.toJson().toString());

		// putValues runs after the defaults are set, so the item may replace any of them, address
		// included; the next check stops the save if the address ends up empty.
		item.putValues(values);

		if (TextUtils.isEmpty(values.getAsString("address")))
			return;

		if (item instanceof ThreadSaver) {
			((ThreadSaver) item).saveToThread(context, values);
		} else {
			Uri uri = null;
			// An insert exception is swallowed and handled like a null URI: the method returns and
			// the room time stays unchanged.
			try {
				uri = context.getContentResolver().insert(
						Threads.YmsColumns.CONTENT_URI, values);
			} catch (Exception e) {
			}
			if (uri == null)
				return;

			// The new row id is the last path segment; "-1" or a non-numeric segment counts as
			// failure, e.g. ".../57" goes on to update the room time and ".../-1" returns.
			String lastPathString = uri.getLastPathSegment();
			if (lastPathString == null || "-1".equals(lastPathString))
				return;

			try {
				Long.parseLong(lastPathString);
			} catch (NumberFormatException e) {
				return;
			}
		}
		// Reached after any ThreadSaver save, whatever its outcome, or after a numeric row id.
		updateRoomTime(context, from, date);
	}

	/**
	 * The cache and broadcast are touched only when a room row matched; for an unknown room
	 * nothing changes in memory and no intent is sent.
	 */
	public static void updateOccupants(Context context, String roomJid,
			String occupants) {
		ContentValues values = new ContentValues();
		values.put("occupants", occupants);
		int updateCount = context.getContentResolver().update(
				RoomTable.uri, values, "room_jid = ?",
				new String[] { roomJid });
		if (updateCount > 0) {
			RoomCache.getInstance().setOccupants(roomJid, occupants);

			Intent intent = new Intent("com.youni.muc.OCCUPANT_CHANGE_ACTION");
			intent.putExtra("room_jid", roomJid);
			intent.putExtra("room_occupants", occupants);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Whether the room exists is judged by RoomCache, not by the table: on a cache miss an insert
	 * is attempted. A null insert result leaves the cache alone and sends no broadcast.
	 */
	public static void saveRoom(Context context, RoomItem room) {
		RoomItem old = RoomCache.getInstance().getRoom(room.roomJid);
		if (old != null) {
			updateRoom(context, room, old);
			return;
		}
		ContentValues cv = toContentValues(room);
		Uri itemUri = context.getContentResolver().insert(RoomTable.uri,
				cv);
		if (itemUri != null) {
			RoomCache.getInstance().addRoom(room);
			context.sendBroadcast(new Intent("com.youni.muc.MUC_HAS_CHANGE_ACTION"));
		}
	}

	/**
	 * A subject that is empty or reads "null" after trimming is left out. Photo fields are reset
	 * to empty and status to 0. As a side effect, room.updateTime is set to now, so a room cached
	 * afterwards carries the same time as its row.
	 */
	public static ContentValues toContentValues(RoomItem room) {
		ContentValues cv = new ContentValues();
		cv.put("room_jid", room.roomJid);
		if (!TextUtils.isEmpty(room.subject)
				&& !"null".equals(room.subject.trim()))
			cv.put("subject", room.subject);
		cv.put("occupants", room.getOccupants());
		cv.put("owner", room.owner);
		cv.put("create_time", room.createTime);
		cv.put("max_users", room.maxUsers);
		cv.put("photo", "");
		cv.put("photo_sign", "");
		room.updateTime = System.currentTimeMillis();
		cv.put("ui_update_time", room.updateTime);
		cv.put("e_d1", room.extraData);
		cv.put("status", 0);
		cv.put("public_room", room.publicRoom);
		cv.put("owner_check", room.ownerCheck);
		cv.put("room_des", room.description);
		return cv;
	}

	/**
	 * Writes only the fields that differ. For subject, extraData, occupants, owner and description
	 * a null new value keeps the old one, and maxUsers of 0 or less is also kept; status,
	 * publicRoom and ownerCheck are compared directly, so any change, even to zero, is written.
	 * The cached old object changes only after the row update reports rows, then it is broadcast.
	 */
	public static void updateRoom(Context context, RoomItem room, RoomItem old) {
		String roomJid = old.roomJid;
		int effectCount = 0;
		ContentValues values = new ContentValues();
		if (room.subject != null && !room.subject.equals(old.subject)) {
			values.put("subject", room.subject);
		}
		if (room.extraData != null && !room.extraData.equals(old.extraData)) {
			values.put("e_d1", room.extraData);
		}
		if (room.getOccupants() != null
				&& !room.getOccupants().equals(old.getOccupants())) {
			values.put("occupants", room.getOccupants());
		}
		if (room.owner != null && !room.owner.equals(old.owner)) {
			values.put("owner", room.owner);
		}
		if (room.maxUsers > 0 && room.maxUsers != old.maxUsers) {
			values.put("max_users", room.maxUsers);
		}
		if (old.status != room.status) {
			values.put("status", room.status);
		}
		if (old.publicRoom != room.publicRoom) {
			values.put("public_room", room.publicRoom);
		}
		if (old.ownerCheck != room.ownerCheck) {
			values.put("owner_check", room.ownerCheck);
		}
		if (room.description != null && !room.description.equals(old.description)) {
			values.put("room_des", room.description);
		}
		// An empty set means nothing changed: no update runs, effectCount stays 0 and no broadcast
		// is sent, so the null values is never read below.
		if (values.valueSet().isEmpty()) {
			values = null;
		}
		if (values != null) {
			effectCount = context.getContentResolver().update(
					RoomTable.uri, values, "room_jid=?", new String[] { roomJid });
		}
		// Copies back only the keys that were written, so the cached object mirrors the row.
		if (effectCount > 0) {
			if (values.containsKey("subject"))
				old.subject = room.subject;
			if (values.containsKey("e_d1"))
				old.extraData = room.extraData;
			if (values.containsKey("occupants"))
				old.setOccupants(room.getOccupants());
			if (values.containsKey("owner"))
				old.owner = room.owner;
			if (values.containsKey("max_users"))
				old.maxUsers = room.maxUsers;
			if (values.containsKey("status"))
				old.status = room.status;
			if (values.containsKey("public_room"))
				old.publicRoom = room.publicRoom;
			
			if (values.containsKey("owner_check"))
				old.ownerCheck = room.ownerCheck;
			
			if (values.containsKey("room_des"))
				old.description = room.description;
			
			Intent intent = new Intent("com.youni.muc.ROOM_CHANGE");
			Bundle bundle = new Bundle();
			bundle.putParcelable("room", old);
			intent.putExtras(bundle);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Example: "111;222;333" without "222" gives "111;333". Every entry that
	 * AccountUtils.isSameNumber matches is removed, duplicates included. The separator goes before
	 * each kept entry except the first, so removing the first leaves no leading ';'. Null gives
	 * null, and removing the only entry gives "".
	 */
	public static String removeOccupant(String occuStr, String pn) {
		String occupantsUpdateString = null;
		if (occuStr != null) {
			boolean first = true;
			StringBuilder builder = new StringBuilder();
			for (String occupant : occuStr.split(";")) {
				if (AccountUtils.isSameNumber(occupant, pn))
					continue;
				if (first) {
					first = false;
				} else {
					builder.append(';');
				}
				builder.append(occupant);
			}
			occupantsUpdateString = builder.toString();
		}
		return occupantsUpdateString;
	}

	/**
	 * Stores the time in e_d5 for rows whose room_jid equals roomJid; if no row matches, the
	 * update silently changes nothing.
	 */
	public static void updateRoomTime(Context context, String roomJid, long time) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("e_d5", time);
		context.getContentResolver().update(RoomTable.uri,
				updateValues, "room_jid=? ", new String[] { roomJid });
	}
	
	public static String toMucJid(String roomJid){
		String mucRoom = roomJid;
		
		if(!roomJid.contains(MucHelper.mucDomain)){
			Base62Codec coder62 = new Base62Codec();
			coder62.setDecimal(roomJid);
			String mucNode62 = coder62.encode();
			if(mucNode62 != null)
				mucRoom = mucNode62 + "@youni";
		}
		
		return mucRoom;
	}

	public static String fromMucJid(String mucJid){		
		
		String roomJid = mucJid;
		
		if(roomJid != null){
			if(roomJid.endsWith("@youni")){
				int index = roomJid.length() - "@youni".length();
				String mucNode62 = roomJid.substring(0, index);
				Base62Codec coder62 = new Base62Codec();
				String mucNode = coder62.decode(mucNode62);
				if(mucNode != null)
					roomJid = mucNode;
			}
		}
		
		return roomJid;
	}
	
	/**
	 * Finds the system SMS thread for an address by joining canonical_addresses to threads. It
	 * returns -1 when nothing is found, when the thread's message_count is 0 or less, or on any
	 * exception. The address is quoted with sqlEscapeString before it joins the query.
	 */
	public static long getThreadIdByAddress(ContentResolver contentResolver,String address){
		long uriValue = -1;
		Cursor c = null ;
		try {
			String selection = "canonical_addresses.address = " + DatabaseUtils.sqlEscapeString(address);
			Uri uri = Uri.parse("content://sms/");
			// the projection carries the whole query; "--" comments out the rest
			String stringQuery = "threads._id, threads.message_count from canonical_addresses,threads where threads.recipient_ids=canonical_addresses._id and "
					+ selection+ " --";
			// The sort argument also carries LIMIT 1, so only the newest matching thread is read;
			// column 0 is the id and column 1 the message count.
			c = contentResolver.query(uri,new String[]{stringQuery},null, null, "date DESC LIMIT 1");
			if(c!=null && c.getCount()!=0) {
				if (c.moveToNext()) {
					uriValue = c.getLong(0);
					if(c.getLong(1)<=0) uriValue=-1;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			uriValue = -1;
		}
		finally{
			if(c!=null)
				c.close();
		}
		return uriValue;
	}
	
	/**
	 * Starts at 1 and keeps it when no row is found or the query throws; with LIMIT 1 the loop
	 * reads at most one row.
	 */
	private static long getRecipientThreadId(ContentResolver resolver, String recipient)
	{
		long retThreadId = 1;
		Cursor c = null ;
		try{
			String selection = "recipient_ids = " + DatabaseUtils.sqlEscapeString(recipient);
			c = resolver.query(Threads.ThreadColumns.CONTENT_URI, new String[]{"_id"},
					 selection, null, "date DESC LIMIT 1");
			if(c != null && c.getCount() != 0) {
				while(c.moveToNext()){
					retThreadId = c.getLong(0);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c!=null)
				c.close();
		}
		return retThreadId;
	}
	
	/**
	 * Without a phone number only the path is appended. Otherwise "?" or "&" joins the node
	 * parameters, depending on whether the path already has a query. On an encoding exception null
	 * is returned while the builder keeps what was appended.
	 */
	public static String appendNodeParams(Context context, StringBuilder uri, String path, String mJid) {
		String pn = AccountUtils.getSelfPhoneNumber();
		String url = null;
		if (pn == null || pn.length() == 0) {
			uri.append(path);
			url = uri.toString();
		} else {
			try {
				uri.append(path);
				if (path.indexOf("?") < 0)
					uri.append("?");
				else
					uri.append("&");
				appendNodeInfo(uri, mJid, '=');
				url = uri.toString();
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
		return url;
	}

	/**
	 * Encrypts the phone number and the local part of mJid with key bytes from
	 * AppInfo.getAppLabel, as hex. With '=' it appends "node1=..&node2=.."; any other char appends
	 * JSON members "node1" and "node2" without braces. A null phone number or null mJid throws; an
	 * mJid with no '@' encrypts an empty string.
	 */
	public static void appendNodeInfo(StringBuilder url, String mJid,
			char split) throws UnsupportedEncodingException {
		String pn = AccountUtils.getSelfPhoneNumber();
		String from = getLocalPart(mJid);
		byte[] keys = AppInfo.getAppLabel(AppContext.getInstance());
		String encryptPn = CryptoUtils.toHexString(CryptoUtils.encrypt(keys,
				pn.getBytes("utf-8")));
		String encryptFrom = CryptoUtils.toHexString(CryptoUtils.encrypt(keys,
				from.getBytes("utf-8")));
		if (split == '=') {
			url.append("node1=").append(encryptPn);
			url.append("&node2=").append(encryptFrom);
		} else {
			url.append("\"node1\":\"").append(encryptPn);
			url.append("\",\"node2\":\"").append(encryptFrom).append("\"");
		}
	}

	/**
	 * Posts the optional params, then reads the reply either into savePath or into r. A file
	 * download goes first to a temp file beside savePath and is renamed only when the byte count
	 * checks out. The result is true only when something was read and, for files, the count
	 * matched and the rename worked. Exceptions are logged and give false.
	 */
	public static boolean downloadHistory(URL url, String savePath,
			StringBuilder params, StringBuilder r) {
		HttpURLConnection urlConnection = null;
		InputStream urlStream = null;
		BufferedInputStream in = null;
		FileOutputStream out = null;
		File tempFile = null;
		int contentLength = 0;
		int totalCount = 0;
		boolean ret = false;
		try {
			// The history servers are where the system property "youni.server" says, when it is set.
			if (System.getProperty("youni.server") != null) {
				url = new URL(url.toString().replaceFirst("^https?://[^/]+", System.getProperty("youni.server")));
			}
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.addRequestProperty("User-Agent-YN",
					UserAgentUtils.getUserAgent());
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			// One buffer serves both the upload and the download.
			byte[] buf = new byte[1024]; // 传输缓冲区
			// 写入报碳
			if (params != null) {
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type",
						"application/octet-stream");
				urlConnection.setRequestProperty("Content-Length",
						String.valueOf(params.length()));
				OutputStream os = urlConnection.getOutputStream();
				int count = 0;
				int index = 0;
				int len = params.length();
				// Each char is cast to one byte, so Content-Length, the char count, equals the
				// bytes sent. The loop ends on the first chunk shorter than 1024: 2500 chars go as
				// 1024, 1024 and 452, and exactly 2048 end with an empty write.
				while (true) {
					count = 0;
					while (count < 1024 && index != len) {
						buf[count] = (byte) params.charAt(index);
						count++;
						index++;
					}
					os.write(buf, 0, count);
					if (count < 1024) {
						os.close();
						break;
					}
				}
			}

			urlStream = urlConnection.getInputStream();
			contentLength = urlConnection.getContentLength();
			in = new BufferedInputStream(urlStream);
			if (savePath != null) {
				// pos must be above 0; a path with no '/' or only a leading one gets no temp file,
				// so nothing is read and the result is false.
				final int pos = savePath.lastIndexOf("/");
				if (pos > 0) {
					String sp = savePath.substring(0, pos + 1)
							+ "histort_temp.tmp";
					tempFile = new File(sp);
				}
				if (tempFile != null) {
					if (tempFile.getParentFile() != null
							&& !(tempFile.getParentFile().exists()))
						tempFile.getParentFile().mkdirs();
					out = new FileOutputStream(tempFile);
					while (true) {
						int count = in.read(buf);
						if (count > 0) {
							out.write(buf, 0, count);
							totalCount += count;
						} else
							break;
					}
				}
			} else {
				int count;
				while ((count = in.read(buf)) > 0) {
					// Each chunk is decoded on its own with the default charset; r must not be
					// null when savePath is null.
					r.append(new String(buf, 0, count));
					totalCount += count;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Resetting the count makes the final check fail, so any temp file is deleted and
			// false is returned.
			totalCount = 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlStream != null) {
				try {
					urlStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (savePath != null) {
			// Example: a Content-Length of 5000 with 5000 bytes read leads to the rename, while
			// 4800 deletes the temp file; a length of -1 accepts any positive count.
			if ((totalCount == contentLength || contentLength == -1)
					&& totalCount != 0 && totalCount > 0) {
				boolean rename = tempFile.renameTo(new File(savePath));
				if (!rename) {
					tempFile.delete();
					ret = false;
				} else {
					ret = true;
				}
			} else {
				if (tempFile != null)
					tempFile.delete();
				ret = false;
			}
		} else {
			if (totalCount != 0)
				ret = true;
			else
				ret = false;
		}
		return ret;
	}

	public static String stripMucSuffix(String mucJid) {
		String result = "";
		if (TextUtils.isEmpty(mucJid)) {
			return result;
		}
		int index = mucJid.indexOf("@groupchat.mim.snda");
		if (index != -1) {
			result = mucJid.substring(0, index);
		}
		return result;
	}
	
	/**
	 * Returns 0 after copying, or -1 when no room number is found or the clipboard call throws.
	 */
	public static int copyToClipboard(String mucJid) {
		String numberToCopy = stripMucSuffix(mucJid);
		if(!TextUtils.isEmpty(numberToCopy)){

			try {
				safeCopyToClipboard(numberToCopy);
				return 0;
			} catch (Exception e) {
			}
		}
		return -1;
	}
	
	/**
	 * Uses the older android.text ClipboardManager; the annotation silences its deprecation
	 * warning.
	 */
	@SuppressWarnings("deprecation")
	private static void safeCopyToClipboard(String number) {
		ClipboardManager clipboardManager = (ClipboardManager) AppContext
				.getInstance().getSystemService(
						Context.CLIPBOARD_SERVICE);
		
		clipboardManager.setText(number);
	}
	
	/**
	 * Deletes the app-provider thread only when the id found is negative, and the system SMS
	 * thread only when getThreadIdByAddress gives a positive id. It always returns 0.
	 */
	public static int deleteThreads(ContentResolver resolver, String from) {

		long threadIdFromYms = getRecipientThreadId(resolver, from);
		if (threadIdFromYms < 0){
			resolver.delete(ContentUris.withAppendedId(Threads.ThreadColumns.CONTENT_URI,
					threadIdFromYms), null, null);
		}
		
		long threadIdFromSms = getThreadIdByAddress(resolver, from);
		if (threadIdFromSms > 0) {
			resolver.delete(ContentUris.withAppendedId(
					Telephony.Threads.CONTENT_URI,threadIdFromSms), null, null);
		}
		

		return 0;
	}
}
