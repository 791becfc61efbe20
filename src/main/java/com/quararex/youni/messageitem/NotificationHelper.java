/*
 * Turns incoming notification items into stored message rows and user-facing alerts.
 * createMessageByType builds an empty ChatItem from an integer code, and insertMessage writes a
 * ChatItem into the threads provider, picks address and protocol by item kind, then hands the
 * reloaded row to dispatchMessage for an alert. Wine notifications enter through insertAndNotify:
 * it reads the notification settings JSON, uses isNotificationRecorded to drop a server id already
 * seen, merges the entry into the wine notification table through saveNotifyRecord, then inserts
 * it, optionally alerts and bumps unread preferences. insertFeedMessage keeps feed items in their
 * own table plus one feed row per sender thread.
 */
package com.quararex.youni.messageitem;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.findfriend.RecommendableItem;
import com.quararex.youni.friendrequest.FriendRequestMessage;
import com.quararex.youni.friendrequest.FriendRequestMessageImpl;
import com.quararex.youni.friendrequest.WineExchangeRequestMessage;
import com.quararex.youni.friendrequest.WineFriendRecommendMessage;
import com.quararex.youni.groupchat.GroupMessage;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.minipage.BirthdayMessageItem;
import com.quararex.youni.modules.muc.MucMessage;
import com.quararex.youni.news.NewsMessage;
import com.quararex.youni.news.NewsPresenceMessage;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.WineNotificationContracts;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHelper {
	/**
	 * These initializers run when the class is first loaded, so AppContext.getInstance() must
	 * already return a live application by then.
	 */
	public static final String messagePrefix = AppContext.getInstance().getResources().getString(R.string.youni_center_message_prefix);
	public static final String messagePrefixEn = AppContext.getInstance().getResources().getString(R.string.youni_center_message_prefix_en);
	public static final String messagePrefixZh = AppContext.getInstance().getResources().getString(R.string.youni_center_message_prefix_zh);

	/**
	 * Returns a fresh, empty item for the caller to fill. Codes 2 and 3 share NewContactNotice, 31
	 * and 32 share MucMessage, and any code not listed, such as 5 or 30, leaves chatItem null, so
	 * callers must check the result for null.
	 */
	public static ChatItem createMessageByType(final int type) {
		ChatItem chatItem = null;
		switch (type) {
		case 1:
			chatItem = new UpdateTip();
			break;
		case 2:
		case 3:
			chatItem = new NewContactNotice();
			break;
		case 4:
			chatItem = new FeedMessage();
			break;
		case 11:
			chatItem = new ContactGroupMessage();
			break;
		case 13:
			chatItem = new BirthdayMessageItem();
			break;
		case 22:
			chatItem = new AdPluginMessageItem();
			break;
		case 15:
			chatItem = new NewContactMessage();
			break;
		case 18:
			chatItem = new PresenceMessage();
			break;
		case 12:
			chatItem = new WebLoginMessage();
			break;
		case 17:
			chatItem = new CenterMessage();
			break;
		case 23:
			chatItem = new PluginMessageItem();
			break;
		case 7:
			chatItem = new SettingsLinkItem();
			break;
		case 8:
			chatItem = new ForwardTipMessageItem();
			break;
		case 19:
			chatItem = new OnlineHelpTip();
			break;
		case 25:
			chatItem = new EnterpriseMessageItem();
			break;
		case 20:
			chatItem = new OfflinePromptTip();
			break;
		case 21:
			chatItem = new LoginPromptTip();
			break;
		case 26:
			chatItem = new NewsPresenceMessage();
			break;
		case 28:
			chatItem = new ThreadPresenceTip();
			break;
			
		case 29:
			chatItem = new BatchInviteMessage();
			break;
		case 31:
		case 32:
			chatItem = new MucMessage();
			break;
		}

		return chatItem;
	}

	/**
	 * Decides whether a wine notification may raise an alert, broadcasts its resource id on every
	 * arrival, and stores it only once. Unparsable settings fall back to an empty JSON object, so
	 * every optBoolean default applies. With the master switch on, each action and target pair
	 * reads one flag; a pair outside the listed ones never alerts.
	 */
	@SuppressLint("InlinedApi")
	public static void insertAndNotify(final Context context, final WineMessage message) {
		boolean enable = true;
		boolean enableToNotice = true;
		String settings = com.quararex.youni.wine.modules.notification.NotificationHelper.getNotificationSettings();
		JSONObject jsonObjectCur = null;
		try {
			jsonObjectCur = new JSONObject(settings);
		} catch (JSONException e) {
			jsonObjectCur = new JSONObject();
		}
		// A missing key counts as enabled for the master switch and for comments, while the
		// publish, share, like and focus flags default to off.
		enable = jsonObjectCur.optBoolean("wineEnableNotification", true);
		if (enable) {
			if ("post".equals(message.action) && "friend".equals(message.target)) {
				enableToNotice = jsonObjectCur.optBoolean("wineEnableFrdPubNotify", false);
			} else {
				if ("forward".equals(message.action) && "friend".equals(message.target)) {
					enableToNotice = jsonObjectCur.optBoolean("wineEnableFrdShareNotify", false);
				} else {
					if ("like".equals(message.action) && "self-post".equals(message.target)) {
						enableToNotice = jsonObjectCur.optBoolean("wineEnableLikeNotify", false);
					} else {
						// The self-comment target matches whatever the action is, because the OR
						// sits outside the action check.
						if ((("comment".equals(message.action) || "rewards".equals(message.action)) && "self-post".equals(message.target)) || "self-comment".equals(message.target)) {
							enableToNotice = jsonObjectCur.optBoolean("wineEnableCommentNotify", true);
						} else {
							if (("focus-post".equals(message.target) && jsonObjectCur.optBoolean("wineEnableFocusNotify", false))) {
								enableToNotice = true;
							} else {
								enableToNotice = false;
							}
						}
					}
				}
			}
		} else {
			enableToNotice = false;
		}
		// The broadcast goes out before the duplicate check, so listeners hear even about repeats.
		final Intent intent = new Intent("wine_action_new_notification");
		intent.putExtra("resource_id", message.resourceId);
		context.sendBroadcast(intent);
		// A matching row that already lists this server id marks a repeat; then nothing is saved,
		// counted or alerted.
		if (!isNotificationRecorded(context, message)) {
			// saveNotifyRecord must run first: it rewrites message.sourceName and sets
			// message.notiId, which the WineMessage branch of dispatchMessage sends.
			saveNotifyRecord(message);
			NotificationHelper.insertMessage(context, message);

			if (enableToNotice) {
				NotificationHelper.dispatchMessage(context, message, null);
			}

			// The stored count must be an integer string, since it is parsed without a catch. The
			// increment is showCount when it parses, else 1: stored "4" with showCount "3" gives
			// 7, and showCount "x" gives 5.
			int count = Integer.parseInt(AppContext.getPreference("wine_notification_unread_post_count", "0"));
			int incNum = 1;
			if (!TextUtils.isEmpty(message.showCount)) {
				try {
					incNum = Integer.parseInt(message.showCount);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			count = count + incNum;
			AppContext.putPreference("wine_notification_unread_post_count", String.valueOf(count));
			// post and forward raise a different refresh flag from every other action.
			if ("post".equals(message.action) || "forward".equals(message.action)) {
				AppContext.putPreference("needs_update_trade", "1");
			} else {
				AppContext.putPreference("needs_update", "1");
			}
		} else {
			String logMessage = "insertAndNotifyWine find a readed nofity " + message;
			DebugLog.trace();
		}
	}

	/**
	 * Reports whether notice.notiServerId already appears in the server_noti_ids list of the row
	 * keyed by resource id, action and target. No row, an empty list or any exception yields
	 * false; the finally block still closes the cursor after the early return inside the try.
	 */
	private static boolean isNotificationRecorded(final Context context, final WineMessage notice) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(WineNotificationContracts.WineNotificationTable.uri, new String[] { "server_noti_ids" }, "event_resource_id=? AND event_action=? AND event_target=?",
					new String[] { notice.resourceId, notice.action, String.valueOf(notice.target) }, null);
			if (cursor != null) {
				// only the first matching record is examined
				if (cursor.moveToNext()) {
					final int indexCur = cursor.getColumnIndex("server_noti_ids");
					final String values = cursor.getString(indexCur);
					if (TextUtils.isEmpty(values)) {
						return false;
					}
					// The match is exact per element: stored "a1,b2" matches "b2" but not "b".
					final String[] splitValues = values.split(",");
					if (splitValues != null) {
						for (int i = 0; i < splitValues.length; i++) {
							if (!splitValues[i].equals(notice.notiServerId)) {
								continue;
							}
							result = true;
							break;
						}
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
		return result;
	}

	/**
	 * Merges a wine notification into an unread row with the same resource, action and target, or
	 * inserts a new row, then records the row in the unread-ids preference keyed by row id. It
	 * returns true only when the insert gave a uri or the update touched a row. It also rewrites
	 * message.sourceName to the merged display name and sets message.notiId to the row id.
	 */
	private static boolean saveNotifyRecord(WineMessage message) {
		ContentValues values = new ContentValues();
		boolean result = false;
		Context context = AppContext.getInstance();
		boolean sourceNameEmpty = true;
		StringBuilder sourceNameBuf = new StringBuilder();
		
		// 1. we save the name of the SOURCE of the trigger.
		String sourceName = "";
		String queryColumns[] = new String[] {"display_name"};
		String selection = "sdid = ?";
		Cursor nameCursor = null;
		try {
			// The local contact name found by sourceId takes precedence over the name carried in
			// the message; a failed query leaves it empty.
			nameCursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, queryColumns, selection, new String[] { String.valueOf(message.sourceId) }, null);
			if (nameCursor != null && nameCursor.moveToFirst()) {
				sourceName = nameCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (nameCursor != null) {
				nameCursor.close();
			}
		}				
		// A name is used only when the message itself carries one, even if a local contact name
		// was found. Names longer than five characters are cut to three plus "...": "Alexander"
		// becomes "Ale..." while "Maria" stays whole.
		if (!TextUtils.isEmpty(message.sourceName)) {
			sourceName = TextUtils.isEmpty(sourceName) ? message.sourceName : sourceName;
			sourceNameEmpty = false;
			if (sourceName.length() > 5) {
				sourceNameBuf.append(sourceName, 0, 3);
				sourceNameBuf.append("...");
			} else {
				sourceNameBuf.append(sourceName);	
			}			
		}
		
		// 2. then store the other SOURCE name from the previous record.
		String serverNotiIds = null;
		int id = -1;
		boolean isRecordExist = false;
		boolean appendEtc = false;
		Cursor cursor = null;
		try  {
			cursor = context.getContentResolver()
			.query(WineNotificationContracts.WineNotificationTable.uri, WineNotificationContracts.WineNotificationTable.projection,
			"event_resource_id=? AND event_action=? AND event_target=? AND read!=1",
			new String[] { message.resourceId, message.action, String.valueOf(message.target) }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) { // the first record with the same target and a source name is updated
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					// Columns 2, 6 and 7 are read by position, so this depends on the order of
					// WineNotificationTable.projection, while _id and server_noti_ids are looked
					// up by name.
					String existSourceName = cursor.getString(7);
					String existSourceId = cursor.getString(6);
					String existTarget = cursor.getString(2);
					// id and serverNotiIds are overwritten for every row visited, so after the
					// loop they hold the values of the last row read.
					serverNotiIds = cursor.getString(cursor.getColumnIndex("server_noti_ids"));
					if (existTarget.equals(message.target)
							&& !TextUtils.isEmpty(existSourceName)) {
						// same source as the existing record: keep its source name.
						if (existSourceId.equals(message.sourceId)) {
							// The same sender again keeps the stored name, so the display name
							// does not change.
							isRecordExist = true;
							sourceNameBuf = new StringBuilder(existSourceName);
						} else {
							// When the message carried no name, the buffer is empty and gets only
							// the stored name, without a separator or the etc suffix.
							isRecordExist = true;
							// append the existing source name after the new one.
							if (!sourceNameEmpty) {
								sourceNameBuf.append(", ");
								appendEtc = true;
							}
							// Only the first name of an already merged list is kept, so at most
							// two names are shown: new "Bob" with stored "Ann, Cy" plus suffix
							// gives "Bob, Ann" plus the suffix.
							if (existSourceName.contains(", ")) {
								int commaPos = existSourceName.indexOf(", ");
								existSourceName = existSourceName.substring(0, commaPos);
							} 
						    sourceNameBuf.append(existSourceName);
						}
						break;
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
		
		if (appendEtc) {
			// more than one source name: mark the list as shortened.
			sourceNameBuf.append(context.getString(R.string.wine_notification_name_etc));
		}
		message.sourceName = sourceNameBuf.toString();
		
		values.put("event_action", message.action);
		values.put("event_resource_id", message.resourceId);
		values.put("event_resource_type", message.resourceType);
		values.put("event_source_id", message.sourceId);
		values.put("event_source_name",message.sourceName);
		values.put("event_target",message.target);
		values.put("send_time",message.sendTime);
		values.put("event_source_pic", message.sourcePic);
		values.put("event_text", message.text);
		
		// for new notification server id supports.
		final String newNotiServerId = message.notiServerId;
		StringBuilder serverIdSb = null;
		// The new server id is appended to the row's comma list, "a1" plus "b2" giving "a1,b2";
		// this is the list isNotificationRecorded searches.
		if (TextUtils.isEmpty(serverNotiIds)) { serverIdSb = new StringBuilder(); }
		else { 
			serverIdSb = new StringBuilder(serverNotiIds);
			serverIdSb.append(",");
		}
		
		serverNotiIds = serverIdSb.append(newNotiServerId).toString(); // may produce a too long record.
		values.put("server_noti_ids",serverNotiIds);
		JSONObject preInfo = null;
		// The preference maps row id to the message JSON. If the stored value does not parse,
		// preInfo stays null and the preference is left as it was.
		final String preValues = AppContext.getPreference("wine_notification_unread_noti_ids", "");
		try {
			if (!TextUtils.isEmpty(preValues)) {
				preInfo = new JSONObject(preValues);
			} else {
				preInfo = new JSONObject();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!isRecordExist) { // let's insert data into database.
			final Uri ret = context.getContentResolver().insert(WineNotificationContracts.WineNotificationTable.uri, values);
			if (ret != null) {
				result = true;
				message.notiId = ret.getLastPathSegment();
				if (preInfo != null) {
					// An id already present keeps its first saved JSON, so later merges into the
					// same row do not replace it.
					if (!preInfo.has(String.valueOf(ret.getLastPathSegment()))) {
						try {
							preInfo.put(ret.getLastPathSegment(), message.toJson());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					AppContext.putPreference("wine_notification_unread_noti_ids", preInfo.toString());
				}
			}
		} else { // right now just update values, do not change system state.
			// The row found above is targeted by its _id, with resource id and action as extra
			// conditions.
			int aRet = context.getContentResolver().update(WineNotificationContracts.WineNotificationTable.uri, values, "event_resource_id=? AND event_action=? AND _id = " + id, new String[] { message.resourceId, message.action });
			if (aRet <= 0) {//update failed
				result = false;
			} else {
				message.notiId = String.valueOf(id);
				if (preInfo != null) {
					if (!preInfo.has(String.valueOf(id))) {
						try {
							preInfo.put(String.valueOf(id), message.toJson());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					AppContext.putPreference("wine_notification_unread_noti_ids", preInfo.toString());
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Stamps the item with the current time.
	 */
	public static MessageObject insertMessage(final Context context, final ChatItem chatItem) {
		return insertMessage(context, chatItem, System.currentTimeMillis());
	}

	/**
	 * Writes a ChatItem as a read, incoming message row and returns the reloaded MessageObject, or
	 * null when the item or its text is empty, the address ends up empty, or storing fails.
	 * Address, protocol and service center start as center values and are replaced for group,
	 * friend request and recommendation items; any other item fills values itself through
	 * putValues. Friend request implementations and recommendations also save the friend as a
	 * contact first.
	 */
	public static MessageObject insertMessage(final Context context, final ChatItem chatItem, final long time) {
		if (chatItem == null) {
			return null;
		}
		final String text = chatItem.getText();
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		final ContentValues values = new ContentValues();
		values.put("address", "krobot_001");
		values.put("protocol", "youni_center");
		values.put("service_center", "youni_center");
		values.put("date", time);
		values.put("read", 1);
		values.put("status", -1);
		values.put("type", 1);
		values.put("subject", chatItem.toJson().toString());
		// News items store their display text as the body rather than getText.
		if (chatItem instanceof NewsMessage) {
			values.put("body", ((NewsMessage) chatItem).getDisplayText());
		} else {
			values.put("body", text);
		}
		if (chatItem instanceof GroupMessage) {
			values.put("address", "grobot");
			values.put("protocol", "youni_group_robot");
			values.put("service_center", "youni_group_robot");
		} else if (chatItem instanceof FriendRequestMessage) {
			values.put("address", "frobot");
			values.put("protocol", "card_exchange");
			values.put("service_center", "card_exchange");
			if (chatItem instanceof FriendRequestMessageImpl) {
				// A user's request is a recommendation too: its sender is kept as a friend contact.
				saveFriendContact(context, (FriendRequestMessageImpl) chatItem);
			}
		} else if (chatItem instanceof RecommendableItem) {
			values.put("address", "frobot");
			values.put("protocol", "find_friend");
			values.put("service_center", "find_friend");
			if (chatItem instanceof FriendRecommendMessage) {
				saveFriendContact(context, (FriendRecommendMessage) chatItem);
			}
		} else {
			chatItem.putValues(values);
		}
		// Every branch except putValues sets a fixed address, so only an item's own putValues can
		// leave it empty, which ends the call with null.
		final String address = values.getAsString("address");
		if (TextUtils.isEmpty(address)) {
			return null;
		} else {
			MessageObject message = null;
			long threadId;
			// ThreadSaver items store themselves and return the id; the others go through a
			// provider insert whose last path segment must be a number other than -1, and a failed
			// insert returns null.
			if (chatItem instanceof ThreadSaver) {
				threadId = ((ThreadSaver) chatItem).saveToThread(context, values);
			} else {
				String value = null;
				Uri ret = null;
				try {
					ret = context.getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, values);
				} catch (Exception e) {
				}
				if (ret == null) {
					return null;
				}
				value = ret.getLastPathSegment();
				if (value != null && !"-1".equals(value)) {
					try {
						threadId = Long.parseLong(value);
					} catch (NumberFormatException e) {
						return message;
					}
				} else {
					return null;
				}
			}
			// The MessageObject is loaded from that id, and dispatchMessage reads the thread and
			// message ids from it.
			message = MessageSender.getInstance().loadCleanMessage(String.valueOf(threadId));
			if (chatItem.isSendable()) {
				dispatchMessage(context, chatItem, message);
			}
			return message;
		}
	}

	/**
	 * Records a feed item in two places: the feed table, once per feed id, and a youni_feed
	 * message row in the sender's thread. Listeners get a refresh broadcast carrying the node,
	 * with an image flag when the feed has no text content. An item that is null or has empty text
	 * is dropped before anything is stored.
	 */
	public static void insertFeedMessage(final Context context, final FeedMessage feedMessage, final boolean usePing) {
		if (feedMessage == null) {
			return;
		}
		final String text = feedMessage.getText();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		final ContentValues values = new ContentValues();
		boolean exist = false;
		Cursor cursor = null;
		try {
			cursor = AppContext.getInstance().getContentResolver()
					.query(YouniContracts.ZiyanziyuTable.uri, new String[] { "server_id" }, "server_id=?",
						new String[] { feedMessage.getFeedId() }, null);
			if (cursor != null) {
				// Any row at all means the feed id is stored; a query exception propagates since
				// this try has no catch.
				while (cursor.moveToNext()) {
					exist = true;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!exist) {
			values.put("server_id", feedMessage.feedId);
			values.put("body", feedMessage.feedContent);
			values.put("phone_number", feedMessage.feedNode);
			values.put("date", feedMessage.feedTime);
			values.put("unread_count", 0);
			values.put("praise_count", 0);
			values.put("reply_count", 0);
			AppContext.getInstance().getContentResolver().insert(YouniContracts.ZiyanziyuTable.uri, values);
		}
		
		//peer broadcast msg
		final Intent intent = new Intent("refresh_ziyanziyu_list_action");
		intent.putExtra("node", feedMessage.feedNode);
		if (TextUtils.isEmpty(feedMessage.feedContent)) {
			intent.putExtra("image", true);
		}
		AppContext.getInstance().sendBroadcast(intent);
		long threadId;
		values.clear();
		final String feedEncode = feedMessage.toJson().toString();
		final String sender = feedMessage.getAddress();
		if (feedMessage instanceof FeedMessage) {
			values.put("address", sender);
			values.put("protocol", "youni_feed");
			values.put("service_center", "youni_feed");
			values.put("date", feedMessage.getTime());
			values.put("read", 1);
			values.put("status", -1);
			values.put("type", 1);
			values.put("subject", feedEncode);
			values.put("body", feedMessage.getText());
			// The feed row is tied to the sender's thread, created on the first message from that
			// sender.
			threadId = Threads.getOrCreateThreadId(context, sender);
		} else {
			return;
		}
		Uri uri = null;
		int updated = 0;
		try {
			// Existing feed rows of the thread are overwritten first, and a new row is inserted
			// only when none was updated, so a thread holds one current feed entry once it has
			// one.
			updated = context.getContentResolver().update(Threads.YmsColumns.CONTENT_URI, values, "thread_id=? AND protocol=? AND service_center=?", new String[] { new StringBuilder(String.valueOf(threadId)).toString(), "youni_feed",
					"youni_feed" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (updated == 0) {
			try {
				uri = context.getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, values);
			} catch (Exception e) {
			}
		}
		// Stops when neither the update nor the insert stored anything.
		if (updated == 0 && uri == null) {
			return;
		}
		if (uri != null) {
			String value = null;
			value = uri.getLastPathSegment();
			if (value == null || "-1".equals(value)) {
				return;
			}
			long messageId = Long.parseLong(value);
			MessageSender.getInstance().loadCleanMessage(String.valueOf(messageId));
		}
		cursor = null;
		try {
			// Reads the newest feed row of the thread, ordered by date descending, and converts it
			// through cursorToMessage.
			cursor = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, null, "thread_id=? AND protocol=? AND service_center=?", new String[] { new StringBuilder(String.valueOf(threadId)).toString(), "youni_feed",
					"youni_feed" }, "date desc");
			if (cursor != null && cursor.moveToNext()) {
				MessageSender.cursorToMessage(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds a recommended friend to the app's contacts table when no device contact has the same
	 * phone number. The phone arrives encoded; it is decoded, decrypted with the app label and
	 * stripped of separators, and when decryption yields null the encoded text is used as it is.
	 * The contact_id is the negated digits, "+12345" giving -12345, so a number with other
	 * characters is skipped by the NumberFormatException catch.
	 */
	private static void saveFriendContact(final Context context, final FriendRecommendMessage message) {
		final String phone = message.getFriendPhone();
		final String avatar = message.getHeadUrl();
		String originPhone = phone;
		try {
			byte[] plain = CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.decode(originPhone));
			if (plain != null) {
				originPhone = PhoneNumberUtils.stripSeparators(new String(plain));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor query = null;
		try {
			// PHONE_NUMBERS_EQUAL compares numbers loosely, so differently formatted copies of one
			// number still count as an existing contact.
			query = resolver.query(Data.CONTENT_URI, new String[] { Phone._ID }, Data.MIMETYPE + "=" + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " AND PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",?)",
					new String[] { originPhone }, null);
			// A null cursor is treated as not found, so the contact is inserted.
			if (query == null || query.getCount() <= 0) {
				ContentValues values = new ContentValues();
				values.put("phone_number", originPhone);
				values.put("sid", ViewUtils.getSid(originPhone));
				values.put("photo_timestamp", avatar);
				values.put("contact_type", 1);
				try {
					values.put("contact_id", -Long.parseLong(originPhone.replace("+", "")));
					resolver.insert(YouniContracts.ContactsTable.contactsUri, values);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Chooses how a stored item alerts the user. With a MessageObject, a device whose wizard is
	 * not finished always gets sendRecordShort; otherwise the item's class picks sendRecordShort,
	 * sendRecord, sendRecordAlt or no alert, tested in the order written, so a class matching two
	 * branches takes the first. Without a MessageObject only WineMessage items alert, through
	 * sendStrings. Each call with a MessageObject that does not return early marks that thread and
	 * message unread in YouniService.
	 */
	private static void dispatchMessage(final Context context, final ChatItem chatItem, final MessageObject object) {
		boolean userSetuped = false;
		// Only the text true, in any case, counts as finished; a missing preference reads as
		// false.
		if ("true".equalsIgnoreCase(AppContext.getPreference("wizard_finished", "false"))) {
			userSetuped = true;
		}
		if (object != null) {
			if (!userSetuped) {
				// for new installed user, always use notification
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecordShort(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(), object.getMessageId(),
						System.currentTimeMillis(), null);
			} else if (chatItem instanceof NewContactNotice) {
				// new contact alert, just notice directly.
				final Calendar calendar = Calendar.getInstance();
				final int minutes = calendar.get(12);
				final int local = calendar.get(11) * 60 + minutes;
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecordShort(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(), object.getMessageId(),
						System.currentTimeMillis(), null);
			} else if (chatItem instanceof UpdateTip) {
				// Update tips with details shown use the short form; the rest use sendRecord with
				// 0 in the last argument, where NewsPresenceMessage passes its getVoiceType.
				if (((UpdateTip) chatItem).isDetailsShown()) {
					((AppContext) context.getApplicationContext()).getSettingsApi().sendRecordShort(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(),
							object.getMessageId(), System.currentTimeMillis(), null);
				} else {
					((AppContext) context.getApplicationContext()).getSettingsApi().sendRecord(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(),
							object.getMessageId(), System.currentTimeMillis(), null, 0);
				}
			} else if (chatItem instanceof FeedMessage || chatItem instanceof CommentMessageItem) {
				return;
			} else if (chatItem instanceof SettingsLinkItem) {
				return;
			} else if (chatItem instanceof SimpleTextMessage) {
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecord(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(), object.getMessageId(),
						System.currentTimeMillis(), null, 0);
			} else if (chatItem instanceof NewsMessage) {
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecordAlt(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(), object.getMessageId(),
						System.currentTimeMillis(), null);
			} else if (chatItem instanceof ForwardTipMessageItem) {
				return;
			} else if (chatItem instanceof BirthdayMessageItem) {
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecord(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(), object.getMessageId(),
						System.currentTimeMillis(), null, 0);
			} else if (chatItem instanceof ContactGroupMessage) {
				return;
			} else if (chatItem instanceof NewsPresenceMessage) {
				((AppContext) context.getApplicationContext()).getSettingsApi().sendRecord(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(),
						object.getMessageId(), System.currentTimeMillis(), null, ((NewsPresenceMessage) chatItem).getVoiceType());
			} else {
				// These four classes get no alert here but still reach the unread marking below.
				if (!(chatItem instanceof WineExchangeRequestMessage || chatItem instanceof FriendRequestMessageImpl || chatItem instanceof GroupMessage || chatItem instanceof WineFriendRecommendMessage)) {
					((AppContext) context.getApplicationContext()).getSettingsApi().sendRecord(String.valueOf(object.getThreadId()), object.getBody(), object.getAddress(), object.getMessageType(),
							object.getMessageId(), System.currentTimeMillis(), null, 0);
				}
			}
		} else if (chatItem instanceof WineMessage) {
			// The name falls back to sourceName, which saveNotifyRecord may have merged into a
			// list such as "Bob, Ann" plus the etc suffix.
			String senderName = ((WineMessage) chatItem).getSenderName();
			if (TextUtils.isEmpty(senderName)) {
				senderName = ((WineMessage) chatItem).sourceName;
			}
			String notiId = ((WineMessage) chatItem).notiId;
			((AppContext) context.getApplicationContext()).getSettingsApi().sendStrings(((WineMessage) chatItem).resourceId, ((WineMessage) chatItem).target,
					((WineMessage) chatItem).getText(), ((WineMessage) chatItem).action, senderName, notiId);
		}
		if (object != null) {
			YouniService.addUnreadMessage(String.valueOf(object.getThreadId()), String.valueOf(object.getMessageId()));
		}
	}
}
