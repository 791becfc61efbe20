package com.quararex.youni.data;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.upload.AttachmentSender;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.contact3.MessageCounters;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's messages: reads and writes them in the phone's SMS table (positive ids, used while
 * the app is the default SMS app) and in the app's own yms table (negative ids), and sends them
 * through the network service when the recipient can take them there, else as an SMS whose sent
 * and delivered results come back to YouniMessageReceiver.
 */
public final class MessageSender {
	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox", "failed", "queued" };
	private static final ArrayList<Long> deletingThreads = new ArrayList<Long>();
	private static MessageSender instance;

	private final Context context;
	private final ContentResolver resolver;

	private MessageSender(Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	public static synchronized MessageSender getInstance() {
		if (instance == null) {
			instance = new MessageSender(AppContext.getInstance());
		}
		return instance;
	}

	// ---- threads being deleted, left out of the conversation list meanwhile

	public static void addDeletingThread(long threadId) {
		synchronized (deletingThreads) {
			deletingThreads.add(threadId);
		}
	}

	public static void removeDeletingThread(long threadId) {
		synchronized (deletingThreads) {
			deletingThreads.remove(Long.valueOf(threadId));
		}
	}

	/** The ids as ",'1','2'", to follow a list of quoted ids; empty when there are none. */
	public static String getDeletingThreadIds() {
		StringBuilder sb = new StringBuilder();
		synchronized (deletingThreads) {
			for (Long id : deletingThreads) {
				sb.append(",'").append(id).append('\'');
			}
		}
		return sb.toString();
	}

	/** Tells the service that the notified message (threadId, messageId) is read or gone. */
	public static void startYouniService(String threadId, long messageId) {
		Context context = AppContext.getInstance();
		Intent intent = new Intent(context, YouniService.class);
		intent.putExtra("thread_id", threadId);
		intent.putExtra("message_id", messageId);
		context.startService(intent);
	}

	// ---- reading

	public MessageObject loadCleanMessage(String id) {
		long messageId;
		try {
			messageId = Long.parseLong(id);
		} catch (NumberFormatException e) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = resolver.query(SmsHelper.getSmsUri(messageId), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return fromCursor(cursor, messageId < 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** The message with its attachment record. */
	public MessageObject getMessage(String id) {
		MessageObject message = loadCleanMessage(id);
		if (message != null) {
			message.setAttachment(AttachmentDao.findByMessageId(context, id));
		}
		return message;
	}

	public boolean hasMessage(int store, String selection) {
		Uri uri = store == 0 ? Threads.YmsColumns.CONTENT_URI : SMS_URI;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { "_id" }, selection, null, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<MessageObject> getUnreadMessages() {
		List<MessageObject> list = new ArrayList<MessageObject>();
		query(list, Threads.YmsColumns.CONTENT_URI, "read=0 AND type=1");
		if (SmsHelper.isSmsEnabled()) {
			query(list, SMS_URI, "read=0 AND type=1");
		}
		Collections.sort(list, new Comparator<MessageObject>() {
			public int compare(MessageObject a, MessageObject b) {
				return a.getDate().compareTo(b.getDate());
			}
		});
		return list;
	}

	public int countUnread(String threadId) {
		long id = Long.parseLong(threadId);
		return count(SmsHelper.getSmsBaseUri(id), "thread_id=? AND read=0", threadId);
	}

	/** Counts the messages of the address's thread and stores the count on the thread. */
	public int countMessagesFor(String address) {
		long threadId = assignThreadId(address);
		int count = count(SmsHelper.getSmsBaseUri(threadId), "thread_id=?", String.valueOf(threadId));
		if (threadId < 0) {
			ContentValues values = new ContentValues();
			values.put("message_count", count);
			resolver.update(Threads.ThreadColumns.CONTENT_URI, values, "_id=?",
					new String[] { String.valueOf(threadId) });
		}
		return count;
	}

	/** The most recent conversations: label the address, primary count the messages. */
	public List<MessageCounters> getRecentConversations(int limit) {
		final HashMap<MessageCounters, Long> dates = new HashMap<MessageCounters, Long>();
		List<MessageCounters> list = new ArrayList<MessageCounters>();
		Uri[] uris = { Threads.ThreadColumns.CONTENT_URI,
				Uri.parse("content://mms-sms/conversations?simple=true") };
		for (int k = 0; k < SmsHelper.getSmsMode(); k++) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(uris[k], new String[] { "recipient_ids", "message_count", "date" },
						null, null, "date DESC");
				while (cursor != null && cursor.moveToNext() && dates.size() < limit * (k + 1)) {
					MessageCounters counters = new MessageCounters();
					counters.setLabel(k == 0 ? cursor.getString(0) : lookupAddress(cursor.getString(0)));
					counters.setPrimaryCount(cursor.getInt(1));
					dates.put(counters, cursor.getLong(2));
					list.add(counters);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		Collections.sort(list, new Comparator<MessageCounters>() {
			public int compare(MessageCounters a, MessageCounters b) {
				return dates.get(b).compareTo(dates.get(a));
			}
		});
		return list.size() > limit ? list.subList(0, limit) : list;
	}

	/** The addresses of the phone's canonical address ids (space separated), joined by spaces. */
	public String lookupAddress(String recipientIds) {
		if (TextUtils.isEmpty(recipientIds)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String id : recipientIds.trim().split(" ")) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(Uri.parse("content://mms-sms/canonical-address/" + id),
						new String[] { "address" }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(cursor.getString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Which of a group's addresses stands for the group: the first in the order of the group's
	 * thread key, so the same members give the same one whatever order they come in.
	 */
	public int indexOfAddress(String[] addresses) {
		int index = 0;
		for (int i = 1; i < addresses.length; i++) {
			if (ViewUtils.normalizeAddress(addresses[i]).compareTo(
					ViewUtils.normalizeAddress(addresses[index])) < 0) {
				index = i;
			}
		}
		return index;
	}

	public int getPrimaryIndex(String[] addresses) {
		return indexOfAddress(addresses);
	}

	/** Counts of the stored messages by protocol, as JSON, for the statistics upload. */
	public String buildStatReport() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Threads.YmsColumns.CONTENT_URI, new String[] { "protocol" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String protocol = cursor.getString(0) == null ? "sms" : cursor.getString(0);
				Integer n = counts.get(protocol);
				counts.put(protocol, n == null ? 1 : n + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (SmsHelper.isSmsEnabled()) {
			Integer n = counts.get("sms");
			counts.put("sms", (n == null ? 0 : n) + count(SMS_URI, null));
		}
		return new JSONObject(counts).toString();
	}

	// ---- writing

	/** Sets the message's thread from its address and returns it. */
	public long assignThreadId(MessageObject message) {
		// a room member's message goes in the room's thread
		long threadId = assignThreadId(message.roomJid != null ? message.roomJid : message.getAddress());
		message.setThreadId(threadId);
		return threadId;
	}

	/**
	 * Stores the message in the box the uri names (content://sms/outbox, .../failed...).
	 *
	 * @return the new message id, or null when it could not be stored
	 */
	public String sendToUri(String uri, MessageObject message) {
		String box = Uri.parse(uri).getLastPathSegment();
		for (int i = 1; i < BOXES.length; i++) {
			if (BOXES[i].equals(box)) {
				message.setType(String.valueOf(i));
			}
		}
		return insert(message);
	}

	/** Stores an outgoing message (in the outbox unless it has a box). */
	public String saveMessage(MessageObject message) {
		if (message.getType() == null) {
			message.setType("4");
		}
		return insert(message);
	}

	/** Stores a received message in the inbox. */
	public String syncInbox(MessageObject message) {
		message.setType("1");
		return insert(message);
	}

	/** The draft replaces any earlier draft of its thread. */
	public String saveDraft(MessageObject message) {
		if (message.getThreadId() == 0) {
			assignThreadId(message);
		}
		// the new draft goes in before the old one leaves, so a thread holding only the draft stays
		message.setType("3");
		String id = insert(message);
		resolver.delete(SmsHelper.getSmsBaseUri(message.getThreadId()), "thread_id=? AND type=3 AND _id!=?",
				new String[] { String.valueOf(message.getThreadId()), String.valueOf(id) });
		return id;
	}

	/** Keeps a message of a blocked sender in the message table, apart from the conversations. */
	public void recordUnreadBlack(MessageObject message) {
		ContentValues values = new ContentValues();
		values.put("message_id", message.getMessageId());
		values.put("message_body", message.getBody());
		values.put("message_subject", message.getSubject());
		values.put("message_box", message.getType());
		values.put("message_type", message.getMessageType());
		values.put("message_receiver", message.getAddress());
		values.put("message_date", message.getDate() == null ? System.currentTimeMillis() : message.getDate());
		values.put("message_status", message.getStatus());
		values.put("message_person_id", message.getPerson());
		values.put("message_thread_id", message.getThreadId());
		values.put("message_service_center", message.getYouniId());
		values.put("message_black", 1);
		resolver.insert(MessageTable.uri, values);
	}

	/** Writes the message back and sends it on: ChatHelper.deleteMessage hands it here once its attachment is up. */
	public int updateMessage(MessageObject message) {
		ContentValues values = toValues(message);
		if (message.getMessageId() < 0) {
			putYmsValues(values, message);
		}
		int rows = resolver.update(SmsHelper.getSmsUri(message.getMessageId()), values, null, null);
		send(message);
		return rows;
	}

	/** Writes the message's fields that are set (box, status, protocol, body...) where the condition holds. */
	public int updateByCondition(MessageObject message, String where) {
		ContentValues values = new ContentValues();
		putIfSet(values, "type", message.getType());
		putIfSet(values, "status", message.getStatus());
		putIfSet(values, "body", message.getBody());
		putIfSet(values, "subject", message.getSubject());
		if (message.getDate() != null) {
			values.put("date", message.getDate());
		}
		if (message.isRead()) {
			values.put("read", 1);
		}
		if (message.getMessageId() < 0) {
			putIfSet(values, "protocol", message.getMessageType());
		}
		if (values.size() == 0) {
			return 0;
		}
		return resolver.update(SmsHelper.getSmsBaseUri(message.getMessageId()), values, where, null);
	}

	public int updateThread(long messageId, ContentValues values) {
		return resolver.update(SmsHelper.getSmsUri(messageId), values, null, null);
	}

	/** Marks the thread's messages read. */
	public int clearThread(long threadId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		return resolver.update(SmsHelper.getSmsBaseUri(threadId), values, "thread_id=? AND read=0",
				new String[] { String.valueOf(threadId) });
	}

	// ---- sending

	public void sendMessage(MessageObject message) {
		sendWithFallback(message);
	}

	public void sendOrQueue(MessageObject message) {
		sendWithFallback(message);
	}

	public void sendSmsMessage(MessageObject message) {
		sendWithFallback(message);
	}

	/**
	 * Stores the message in the outbox if it is not stored yet, then sends it through the network
	 * service when connected and the recipient (or group) takes it there, else as an SMS. A group
	 * message that cannot go through the service fails. A message with an attachment goes to
	 * AttachmentSender, which stores it and uploads the attachment for its recipients.
	 */
	public void sendWithFallback(MessageObject message) {
		if (message.sortKey > System.currentTimeMillis() && message.getAttachment() == null) {
			schedule(message);
			return;
		}
		if (message.getAttachment() != null) {
			AttachmentSender.getInstance().send(message, ChatHelper.getGestureHandler());
			return;
		}
		send(message);
	}

	/**
	 * A text timed for later (sortKey, the composer's picked time) waits in the outbox, dated and
	 * marked ([1] in its subject) as scheduled, with its type 1 extension holding the time, until
	 * SmsSendHelper sends it.
	 */
	private void schedule(MessageObject message) {
		message.setDate(message.sortKey);
		message.setSubject(MessageExtension.addRecipient(message.getSubject(), 1));
		message.setType("4");
		if (insert(message) == null) {
			return;
		}
		MessageExtension extension = new MessageExtension(message.getMessageId(), message.getThreadId(), 1);
		extension.data1 = message.sortKey;
		MessageExtension.insert(context, extension);
		MessageExtension.notifyChanged(context, 1);
	}

	private void send(MessageObject message) {
		String address = message.getAddress();
		ServiceProxy proxy = AppContext.getInstance().getNetworkApi();
		boolean muc = MucHelper.hasMucDomain(address);
		boolean youni = false;
		if (!"sms".equals(message.getMessageType()) && proxy != null && proxy.isReady()) {
			youni = muc || UserStatusUtils.getUserStatus(proxy, address, true) > 0;
		}
		message.setMessageType(youni || muc ? "youni" : "sms");
		if (message.getDate() == null) {
			message.setDate(System.currentTimeMillis());
		}
		if (message.getMessageId() == 0) {
			message.setType(youni || !muc ? "4" : "5");
			if (insert(message) == null) {
				return;
			}
		}
		if (youni) {
			proxy.sendMessage(XMessage.fromMessage(message));
		} else if (!muc) {
			sendSms(message);
		}
	}

	/** Stores the message if needed and sends it as an SMS. */
	public void storeMessage(MessageObject message) {
		if (message.getMessageId() == 0) {
			if (message.getType() == null) {
				message.setType("4");
			}
			if (insert(message) == null) {
				return;
			}
		}
		sendSms(message);
	}

	private void sendSms(MessageObject message) {
		String id = String.valueOf(message.getMessageId());
		String protocol = message.getMessageType() == null ? "sms" : message.getMessageType();
		Intent sent = new Intent("com.quararex.youni.receiver.SMS.RECEIPT");
		sent.setPackage(context.getPackageName());
		sent.putExtra("_id", id);
		sent.putExtra("protocol", protocol);
		sent.putExtra("address", message.getAddress());
		Intent delivered = new Intent("com.quararex.youni.receiver.SMS.DELIVERED");
		delivered.setPackage(context.getPackageName());
		delivered.putExtra("_id", id);
		delivered.putExtra("protocol", protocol);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		int requestCode = (int) message.getMessageId();
		DualSimManager sims = DualSimManager.getInstance(context);
		int slot = message.getSimId() >= 0 ? message.getSimId() : Math.max(sims.getDefaultSim(), 0);
		sims.sendSmsOnSlot(message.getAddress(), null, message.getBody(),
				PendingIntent.getBroadcast(context, requestCode, sent, flags),
				PendingIntent.getBroadcast(context, requestCode, delivered, flags), slot);
	}

	// ---- rows

	/** The app's own store takes group chats, and everything while the app is not the SMS app. */
	private long assignThreadId(String address) {
		if (SmsHelper.isDefaultSmsApp() && !MucHelper.hasMucDomain(address)) {
			return Telephony.Threads.getOrCreateThreadId(context, address);
		}
		return Threads.getOrCreateThreadId(context, address);
	}

	private String insert(MessageObject message) {
		if (message.getThreadId() == 0) {
			assignThreadId(message);
		}
		if (message.getDate() == null) {
			message.setDate(System.currentTimeMillis());
		}
		ContentValues values = toValues(message);
		Uri result;
		if (message.getThreadId() > 0) {
			result = resolver.insert(SMS_URI, values);
		} else {
			values.put("_id", Threads.allocateId(context, 0));
			putYmsValues(values, message);
			result = resolver.insert(Threads.YmsColumns.CONTENT_URI, values);
		}
		if (result == null) {
			return null;
		}
		String id = result.getLastPathSegment();
		try {
			message.setMessageId(Long.parseLong(id));
		} catch (NumberFormatException e) {
			return null;
		}
		return id;
	}

	private static ContentValues toValues(MessageObject message) {
		ContentValues values = new ContentValues();
		values.put("thread_id", message.getThreadId());
		values.put("address", message.getAddress());
		values.put("body", message.getBody());
		values.put("subject", message.getSubject());
		values.put("date", message.getDate());
		values.put("read", message.isRead() ? 1 : 0);
		values.put("type", message.getType());
		putIfSet(values, "status", message.getStatus());
		putIfSet(values, "service_center", message.getYouniId());
		return values;
	}

	private static void putYmsValues(ContentValues values, MessageObject message) {
		values.put("protocol", message.getMessageType() == null ? "sms" : message.getMessageType());
		values.put("device_id", message.getSimId());
		if (message.roomJid != null) {
			values.put("e_d2", message.roomJid);
		}
	}

	private static void putIfSet(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	private static MessageObject fromCursor(Cursor cursor, boolean yms) {
		MessageObject message = new MessageObject();
		message.setMessageId(cursor.getLong(cursor.getColumnIndex("_id")));
		message.setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
		message.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		message.setBody(cursor.getString(cursor.getColumnIndex("body")));
		message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		message.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		message.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
		message.setType(cursor.getString(cursor.getColumnIndex("type")));
		message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		message.setYouniId(cursor.getString(cursor.getColumnIndex("service_center")));
		if (yms) {
			message.setMessageType(cursor.getString(cursor.getColumnIndex("protocol")));
			message.setSimId(cursor.getInt(cursor.getColumnIndex("device_id")));
		} else {
			message.setMessageType("sms");
		}
		return message;
	}

	private void query(List<MessageObject> list, Uri uri, String selection) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, selection, null, "date ASC");
			while (cursor != null && cursor.moveToNext()) {
				list.add(fromCursor(cursor, uri != SMS_URI));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private int count(Uri uri, String selection, String... args) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { "_id" }, selection, args.length == 0 ? null : args, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** The message of the cursor's current row (a row of the app's message store). */
	public static MessageObject cursorToMessage(Cursor cursor) {
		return fromCursor(cursor, true);
	}

	/**
	 * The draft (type 3) kept under the key, read as a thread id or as the address of a draft
	 * saved before its thread existed; null when there is none.
	 */
	public MessageObject getDraftByThread(String key) {
		Uri[] stores = SmsHelper.isSmsEnabled() ? new Uri[] { Threads.YmsColumns.CONTENT_URI, SMS_URI }
				: new Uri[] { Threads.YmsColumns.CONTENT_URI };
		for (Uri uri : stores) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, null, "type=3 AND (thread_id=? OR address=?)",
						new String[] { key, key }, "date DESC");
				if (cursor != null && cursor.moveToFirst()) {
					return fromCursor(cursor, uri != SMS_URI);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * The thread's recipients: a youni thread (id below 0) keeps their addresses, a phone thread
	 * their canonical address ids.
	 */
	public List<RecipientUtils.Recipient> getContactsForThread(long threadId) {
		List<RecipientUtils.Recipient> list = new ArrayList<RecipientUtils.Recipient>();
		Uri uri = threadId < 0 ? Threads.ThreadColumns.CONTENT_URI
				: Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { "recipient_ids" }, "_id=?",
					new String[] { String.valueOf(threadId) }, null);
			if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				if (threadId < 0) {
					for (String address : cursor.getString(0).split(" ")) {
						if (!TextUtils.isEmpty(address)) {
							list.add(new RecipientUtils.Recipient(0, address));
						}
					}
				} else {
					list.addAll(RecipientUtils.parseRecipients(cursor.getString(0)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/** The popup's trash drop: the shown message's row goes. */
	public int updateMessageRow(String messageId) {
		return resolver.delete(SmsHelper.getSmsUri(Long.parseLong(messageId)), null, null);
	}
}
