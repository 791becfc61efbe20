/*
 * Turns notification events from an XMessage into a chat item that is stored in its own message
 * thread. fromMessage copies the event fields. getText builds the notification line once and
 * caches it in body, looking up either a contact's display name or the user's own nickname for the
 * sender. toJson writes the fields under snake_case keys. saveToThread and findThreadId find the
 * notice thread by protocol, service center, the fixed address and a subject pattern; saveToThread
 * keeps one matching row and deletes the rest.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WineMessage implements ChatItem, ThreadSaver {

	public static final String TAG = WineMessage.class.getSimpleName();
	public String action;
	public String target;
	public String resourceType;
	public String resourceId;
	/** 消息源id */
	public String sourceId;
	/** 消息源name */
	public String sourceName;
	public String text;
	/** 消息发送时间段 */
	public String sendTime;
	/** 消息源pic */
	public String sourcePic;
	
	/**
	 * fromMessage never sets this field; within this class it is only read by toString.
	 */
	public String notiId;
	/** 客户端实现提醒英文字段 **/
	public String textEn;
	public String showCount;
	/** 服务器端消息ID **/
	public String notiServerId;
	/** 缓存的通知文本 **/
	private String body;

	/**
	 * body stays null here, so the first call to getText builds the text. notiId is not copied.
	 */
	public static WineMessage fromMessage(XMessage xMessage) {
		WineMessage message = new WineMessage();
		message.target = xMessage.getValue("eventTarget");
		message.action = xMessage.getValue("eventAction");
		message.resourceId = xMessage.getValue("eventResourceId");
		message.resourceType = xMessage.getValue("eventResourceType");
		message.sourceId = xMessage.getValue("eventSourceId");
		message.sourceName = xMessage.getValue("eventSourceName");
		message.sendTime = xMessage.getSendTime();
		message.sourcePic = xMessage.getValue("eventSourcePic");
		message.text = xMessage.getValue("eventText");
		message.textEn = xMessage.getValue("eventText_en");
		message.showCount = xMessage.getValue("showCount");
		message.notiServerId = xMessage.getValue("");
		return message;
	}

	@Override
	public final String getText() {
		// Once body is cached, later edits to the public fields do not change the returned text.
		if (!TextUtils.isEmpty(body)) {
			return body;
		}
		String notifyText = "";
		String senderName = "";
		// If source id, source name, action and resource type are all empty, there is nothing to
		// describe, so a fixed initial text from resources is cached and returned.
		if(TextUtils.isEmpty(sourceId) && TextUtils.isEmpty(sourceName)
		&& TextUtils.isEmpty(action) && TextUtils.isEmpty(resourceType)){
			notifyText = AppContext.getInstance().getResources().getString(R.string.wine_yncm_init_content);
			body = notifyText;
			return body;
		}else{
			// When the source id belongs to someone else, the sender is their contact display
			// name, falling back to sourceName. When it is the user's own account, the sender is
			// the user's nickname, falling back to sourceName. With no id, sourceName is used.
			if (!TextUtils.isEmpty(sourceId)
					&& !sourceId.equals(AccountUtils.getNumAccount())) {
				senderName = getSenderName();
				if (TextUtils.isEmpty(senderName)) {
					senderName = sourceName;
				}
			} else if (sourceId != null
					&& sourceId.equals(AccountUtils.getNumAccount())) {
				senderName = PersonInfoManager.getNickName(false);
				if (TextUtils.isEmpty(senderName)) {
					senderName = sourceName;
				}
			} else {
				senderName = sourceName;
			}
			// Any name that is still null or empty becomes the default friend name, so the
			// shortening below never sees null.
			if (TextUtils.isEmpty(senderName)) {
				senderName = AppContext.getInstance().getResources()
						.getString(R.string.wine_friend_default_name);
			}
		}
		// long sender names are shortened to three characters
		senderName = senderName.length() > 5 ? senderName.substring(0, 3)
				+ "..." : senderName;

		// The helper receives the shortened name along with target, action and resource type. For
		// example, "Alexander" (9 characters) arrives as "Ale...", while "Alice" (5) stays whole.
		notifyText = NotificationHelper.buildNotificationText(AppContext
				.getInstance(), this, target, senderName, action, resourceType);
		body = notifyText;
		return body;
	}

	/**
	 * Finds the contact whose sdid equals sourceId and returns the display name from the first
	 * row. It returns null when nothing matches or the query throws, and closes the cursor in
	 * every case.
	 */
	public final String getSenderName() {
		String[] columns = { "display_name" };
		String where = "sdid = ?";
		Cursor cursor = null;
		String retString = null;
		try {
			cursor = AppContext.getInstance().getContentResolver().query(
					YouniContracts.ContactsTable.contactsUri, columns, where,
					new String[] { sourceId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				retString = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retString;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			// notiId, showCount, notiServerId and body are not written, so they cannot travel
			// through this JSON.
			jsonObject.put("", 27);
			jsonObject.put("target", target);
			jsonObject.put("action", action);
			jsonObject.put("resource_id", resourceId);
			jsonObject.put("resource_type", resourceType);
			jsonObject.put("source_id", sourceId);
			jsonObject.put("source_name", sourceName);
			jsonObject.put("send_time", sendTime);
			jsonObject.put("source_pic", sourcePic);
			jsonObject.put("text", text);
			jsonObject.put("text_en", textEn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public final boolean isSendable() {
		return false;
	}

	@Override
	public final View renderView(MessageListItem messageListItem,
			MessageItem messageItem, AvatarLoader avatarLoader) {
		return null;
	}

	@Override
	public final void putValues(ContentValues values) {
		// Every notice is stored under this one fixed address, which is the address the thread
		// queries below match.
		values.put("address", "wrobot_100100010001100");
	}

	@Override
	public final void fromJson(JSONObject jsonObject) {

	}

	@Override
	public final long saveToThread(Context context, ContentValues values) {
		long result = 0L;
		if (!TextUtils.isEmpty("wrobot_100100010001100")) {
			// equalWhere matches rows whose address equals the bound argument under
			// PHONE_NUMBERS_EQUAL or matches it exactly, and whose subject contains the literal
			// pattern shown.
			String equalWhere = "protocol='youni_center' AND service_center='youni_center'"
					+ " AND (PHONE_NUMBERS_EQUAL(address, ?) OR address = '"
					+ "wrobot_100100010001100" + "')"
					+ " AND subject" + " LIKE '%\"mt\":27" + "%'";
			
			// equalWhere2 drops the PHONE_NUMBERS_EQUAL branch and takes no arguments, so it
			// matches only the exact address.
			String equalWhere2 = "protocol='youni_center' AND service_center='youni_center'"
					+ " AND address = '" + "wrobot_100100010001100" + "'"
					+ " AND subject" + " LIKE '%\"mt\":27" + "%'";

			Cursor cursor = null;
	        try {
	        	
				// Matching rows in the SMS provider are deleted before the thread table is
				// searched.
				context.getContentResolver().delete(Uri.parse("content://sms/"), equalWhere,
						new String[] { "wrobot_100100010001100" });

				cursor = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
								new String[] { "" }, equalWhere2,
								null, null);
				// When a matching row exists, its first column becomes the result and the given
				// values are written to it. Every other row matching equalWhere with a different
				// _id is then deleted, leaving one notice thread.
				if (cursor != null && cursor.moveToNext()) {
					result = cursor.getInt(0);
					context.getContentResolver().update(Threads.YmsColumns.CONTENT_URI,
							values, "" + result, null);
					context.getContentResolver().delete(Threads.YmsColumns.CONTENT_URI,
							equalWhere + " AND _id" + "<>"
									+ result,
							new String[] { "wrobot_100100010001100" });
				} else {
					// With no match, a new row is inserted and its id is parsed from the last path
					// segment of the returned URI. A null URI or a segment of "-1" keeps the
					// result at 0, and a non-numeric segment throws into the catch below.
					Uri newThread = context.getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, values);
					if (newThread != null) {
						String threadId = newThread.getLastPathSegment();
						if (threadId != null && !"-1".equals(threadId)) {
							result = Long.parseLong(threadId);
						}
					}
				}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
		return result;
	}
	
	/** Returns the thread id of the wine notice thread, or 0 if there is none. */
	public static long findThreadId(Context context) {
		long result = 0;
		Cursor cursor = null;
		// This is the same match as equalWhere2 in saveToThread, so both methods agree on which
		// row is the notice thread.
		String selection = "protocol='youni_center' AND service_center='youni_center' AND address = '"
				+ "wrobot_100100010001100" + "'"
				+ " AND subject" + " LIKE '%\"mt\":27" + "%'";
		try {
			cursor = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
					new String[] { "", "thread_id" }, selection, null, null);
			if (cursor != null && cursor.moveToNext()) {
				// Only the first matching row is read, and thread_id is found by name because it
				// is the second column requested.
				result = cursor.getLong(cursor.getColumnIndex("thread_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// The output includes the cached body, which shows whether getText has already run.
		return "WineYNCM [action=" + action + ", target=" + target
				+ ", resource_type=" + resourceType + ", resource_id="
				+ resourceId + ", source_id=" + sourceId + ", source_name="
				+ sourceName + ", send_time=" + sendTime + ", source_pic="
				+ sourcePic + ", noti_id=" + notiId + ", text=" + text
				+ ", text_en=" + textEn + ", showCount=" + showCount
				+ ", noti_server_id=" + notiServerId + ", body=" + body + "]";
	}

}
