/*
 * Turns incoming chat and SMS messages into one shared status-bar notification with sound,
 * vibration and an optional desktop popup. It also posts separate notifications for file
 * transfers, plugins, ads, backups, emotion downloads, send failures, blocked-message counts and
 * timeline events. Incoming messages enter through postNotification, updateNotification,
 * cancelNotification or scheduleNotification, which all reach showMessageNotification; it pushes a
 * NotificationItem onto pendingItems, may start the popup activity, rebuilds the shared
 * notification through buildNotification, and then asks throttleSync for an alert. removeTag,
 * cancelMessageNotifications, setTimestamp and pruneReadNotifications remove entries from
 * pendingItems, then either re-post the newest remaining item or cancel the notification. The
 * notification field is reused across calls, so buildNotification must run before anything reads
 * it.
 */
package com.quararex.youni.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.sd.android.mms.data.DraftCache;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.DesktopYouniDialogActivity;
import com.quararex.youni.activities.EmotionPackageManagerActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.inbox.ConversationBinder;
import com.quararex.youni.messageitem.EnterpriseMessageItem;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.plugin.PluginAdHandler;
import com.quararex.youni.modules.plugin.PluginDownloadManager;
import com.quararex.youni.modules.plugin.PluginUtils2;
import com.quararex.youni.modules.settings.SoundPlayer;
import com.quararex.youni.modules.settings.SoundPlayerController;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.paper.NewsPaperMsgsActivity;
import com.quararex.youni.providers.SpecialContactsQuery.SpecialContactsTable;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.receiver.PhoneStateReceiver;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.VibrateUtil;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Needed for the casts of Stack.clone() results back to Stack<NotificationItem> in setTimestamp
 * and pruneReadNotifications.
 */
@SuppressWarnings("unchecked")
public class MessageNotifier extends INoti.NotiStub {
	private static final String logTag = MessageNotifier.class.getSimpleName();
	/**
	 * Monitor that the pending-message methods hold while they add to, scan or remove from
	 * pendingItems.
	 */
	private Object pendingLock = new Object();
	/**
	 * Used as an ordered list in which the newest message is on top: add pushes, and peek or
	 * lastElement return the newest. Its size becomes notification.number and also sets the ticker
	 * padding in buildNotification. Entries are added only by refreshNotifications and by
	 * showMessageNotification when the status bar is enabled.
	 */
	private Stack<NotificationItem> pendingItems = new Stack<NotificationItem>();
	/**
	 * The single message Notification, always posted under id 3721. It stays null until the first
	 * buildNotification call, which setTimestamp checks for. After that it is mutated in place,
	 * and a new object is made only when buildNotification gets printflag true.
	 */
	private Notification notification = null;
	// 1秒内有多个消息提醒只播放一个声音,Start
	private Handler syncHandler = null;
	/**
	 * Number of throttleSync calls in the last second. An alert plays only while it is zero. It is
	 * a boxed Integer that is reassigned, never mutated, and always under syncLock.
	 */
	private Integer syncCount = 0;
	/**
	 * Guards syncCount and the lazy creation of syncHandler. It is separate from pendingLock, so
	 * alert throttling never waits on notification rebuilding.
	 */
	private Object syncLock = new Object();
	/**
	 * Send-failure count per thread id string, filled by setSource and shown in that thread's
	 * failure notification. setTime removes the entry when it cancels the notification. Access
	 * synchronizes on the map itself.
	 */
	private HashMap<String, Integer> threadCounts = new HashMap<String, Integer>();

	// 1秒内有多个消息提醒只播放一个声音,End
	public MessageNotifier() {
	}

	// 刷新接收到的信息通知
	public final void refreshNotifications() throws RemoteException {
		// Unread messages are re-queued, marked read in the providers and announced as one batch.
		List<MessageObject> list = MessageSender.getInstance().getUnreadMessages();
		// With no unread messages nothing is queued or marked, and the current notification stays
		// as it is.
		if (list == null || list.size() <= 0) return;

		// Four comma-separated id lists, split by sign: positive ids are counted as SMS and all
		// others as yms. For example, thread ids 12 and -5 produce smsThreadIds "12" and
		// ymsThreadIds "-5".
		StringBuilder smsThreadIds = new StringBuilder();
		StringBuilder smsMessageIds = new StringBuilder();
		StringBuilder ymsThreadIds = new StringBuilder();
		StringBuilder ymsMessageIds = new StringBuilder();
		for (MessageObject ro : list) {
			NotificationItem item = null;
			// Thread id and message id are classified independently, so one message can land in
			// the SMS thread list and the yms message list.
			if (ro.getThreadId() > 0) { // sms
				if (smsThreadIds.length() > 0) smsThreadIds.append(',');
				smsThreadIds.append(ro.getThreadId());
			} else { // yms
				if (ymsThreadIds.length() > 0) ymsThreadIds.append(',');
				ymsThreadIds.append(ro.getThreadId());
			}
			if (ro.getMessageId() > 0) { // sms
				if (smsMessageIds.length() > 0) smsMessageIds.append(',');
				smsMessageIds.append(ro.getMessageId());
			} else { // yms
				if (ymsMessageIds.length() > 0) ymsMessageIds.append(',');
				ymsMessageIds.append(ro.getMessageId());
			}
			// Registers the message as unread with YouniService before it is queued here.
			YouniService.addUnreadMessage(String.valueOf(ro.getThreadId()), String.valueOf(ro.getMessageId()));
			// The tag is null and the room id is null, so buildNotification treats each of these
			// as a plain one-to-one message with no signature stripping.
			item = new NotificationItem("" + ro.getThreadId(), ro.getBody(), ro.getAddress(), ro.getMessageType(), ro.getMessageId(), ro.getDate(), null, null);
			synchronized (pendingLock) {
				pendingItems.add(item);
			}
		}
		// The number of passes comes from SmsHelper.getSmsMode(). Pass 1 uses the SMS lists and
		// every other pass uses the yms lists. With a mode of 1 only pass 0 runs, so only yms
		// messages are marked read; with 2, both kinds are.
		int length = SmsHelper.getSmsMode();
		for (int i = 0; i < length; i++) {
			StringBuilder messageIds = i == 1 ? smsMessageIds : ymsMessageIds;
			StringBuilder threadIds = i == 1 ? smsThreadIds : ymsThreadIds;
			// Empty lists are skipped, so no update with an empty IN clause is issued.
			if (messageIds.length() > 0) {
				// Wraps the lists into selection clauses, for example "12,15" becomes "_id IN
				// (12,15)". Only the message-id clause is passed to the update.
				threadIds.insert(0, "_id IN (");
				messageIds.insert(0, "_id IN (");
				threadIds.append(")");
				messageIds.append(")");
				ContentValues values = new ContentValues();
				values.put("read", 1);
				ContentResolver resolver = AppContext.getInstance().getContentResolver();
				// Pass 1 marks rows read in the system SMS inbox; every other pass marks rows read
				// in the yms provider.
				resolver.update(i == 1 ? Uri.parse("content://sms/inbox") : Threads.YmsColumns.CONTENT_URI, values, messageIds.toString(), null);
			}
		}

		// While first_open is "true", which is also the value when it is unset, the batch is
		// queued and marked read but nothing is shown or played. Boolean.parseBoolean ignores
		// case.
		if (Boolean.parseBoolean(AppContext.getPreference("first_open", "true"))) return;
		// 消息通知设置
		int messageNotifyEnale = Integer.valueOf(AppContext.getPreference("notify_name", String.valueOf(0))).intValue();
		if (messageNotifyEnale == 1) return;
		// Builds from the newest queued item, which is never absent because the list was non-empty
		// and every message was pushed. printflag true forces a fresh Notification object.
		buildNotification(pendingItems.lastElement(), true);
		// Replaces the pending-item count set by buildNotification with the size of this batch.
		notification.number = list.size();
		NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts only when setLatestEventInfo actually filled in content.
		if (notification.contentView != null || notification.extras.containsKey(Notification.EXTRA_TEXT)) {
			// 更新通知条
			nm.notify(3721, notification);
		}
		// One alert for the whole batch, keyed to the last message's thread. It calls setDelay
		// directly, so throttleSync's one-second window does not apply.
		setDelay(list.get(list.size() - 1).getThreadId());
	}

	// 移除指定会话的所有消息通知
	@Override
	public final void removeTag(String tag) throws RemoteException {
		// The whole removal, including the re-post, runs under pendingLock so no item can be added
		// halfway through.
		synchronized (pendingLock) {
			NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) {
				return;
			}
			// Nothing pending means the shared notification is simply cancelled.
			if (pendingItems == null || pendingItems.isEmpty()) {
				nm.cancel(3721);
				return;
			}
			pendingItems.peek();
			for (Iterator<NotificationItem> it = pendingItems.iterator(); it.hasNext();) {
				NotificationItem item = it.next();
				// Thread ids are compared ignoring case. A null tag matches nothing, so
				// removeTag(null) only cancels when the stack is already empty, which is how
				// setTimestamp uses it.
				if (item != null && item.threadId != null && tag != null && item.threadId.equalsIgnoreCase(tag)) {
					it.remove();
				}
			}
			// Re-posts the newest remaining item with printflag false. This keeps the existing
			// Notification object and its timestamp, and skips the news-title trimming.
			if (!pendingItems.isEmpty()) {
				postNotification(pendingItems.peek(), false);
			} else {
				nm.cancel(3721);
			}
			return;
		}
	}

	/**
	 * 关闭指定的消息通知
	 */
	public final void cancelMessageNotifications(ArrayList<Long> messageIds) {
		// messageIds must not be null when items are pending. contains boxes each item's long id
		// to a Long and matches by value.
		synchronized (pendingLock) {
			NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			if (!pendingItems.isEmpty()) {
				pendingItems.peek();
				for (Iterator<NotificationItem> it = pendingItems.iterator(); it.hasNext();) {
					NotificationItem item = it.next();
					if (messageIds.contains(item.messageId)) {
						it.remove();
					}
				}
				// As in removeTag, the newest survivor is re-posted, or the notification is
				// cancelled when none is left.
				if (!pendingItems.isEmpty()) {
					postNotification(pendingItems.peek(), false);
				} else {
					nm.cancel(3721);
				}
				return;
			}
			// Nothing was pending, so the notification is cancelled without scanning.
			nm.cancel(3721);
			return;
		}
	}

	/**
	 * Sorts the message into the stranger path or the common path. Only the common path can show
	 * the popup or play sound with the default stranger settings.
	 */
	@Override
	public final void postNotification(String threadId, String body, String address, String protocol, long messageId, long date, String roomId, long extraFlags)
			throws RemoteException {
		// 是否合并陌生人消息
		boolean separateStranger = false;
		// A stranger_merger of 0, the default, handles strangers separately with their own ring,
		// notification and popup settings.
		int strangerMerger = Integer.valueOf(AppContext.getPreference("stranger_merger", String.valueOf(0))).intValue();
		if (strangerMerger == 0) {
			separateStranger = true;
		}
		// Looks up the contact once. The result decides stranger status and the enterprise tip
		// below.
		ContactFinder.ContactInfo2 lookup = ContactFinder.findContact(address);
		// A stranger is a sender who matches all of these: the address contains neither "robot"
		// nor "groupchat"; its normalized number is absent from the stranger_merger_special_phone
		// string, which is a plain substring test; and it is either unknown or has a display name
		// equal to its phone number. The address must be non-null on this path, because contains
		// is called on it first.
		if (separateStranger && !address.contains("robot") && !address.contains("groupchat") && !AppContext.getPreference("stranger_merger_special_phone", "")
				.contains(PhoneNumberNormalizer.normalize(address, AccountUtils.getSelfPhoneNumber()))
				&& (lookup == null || lookup.displayName != null && lookup.displayName.equals(lookup.phoneNumber))) {
			// Stranger messages
			// silent unless [stranger_merger_ring] is 0
			boolean silentEnabled = false;
			// stranger_merger_ring defaults to 1, which makes stranger messages silent unless it
			// is set to 0.
			int strangerMergerRing = Integer.valueOf(AppContext.getPreference("stranger_merger_ring", String.valueOf(1))).intValue();
			if (strangerMergerRing != 0) {
				silentEnabled = true;
			}
			// status bar notification only when [stranger_merger_notification] is 0
			boolean statusbarEnable = false;
			// stranger_merger_notification defaults to 0, so strangers still get a status-bar
			// entry by default.
			int strangerMergerNotification = Integer.valueOf(AppContext.getPreference("stranger_merger_notification", String.valueOf(0))).intValue();
			if (strangerMergerNotification == 0) {
				statusbarEnable = true;
			}
			// popup window only when [stranger_merger_popup] is 0
			boolean popUpEnable = false;
			// stranger_merger_popup defaults to 1, so strangers get no popup unless it is set to
			// 0. Taken together, the defaults give a stranger message a silent status-bar entry
			// and nothing else.
			int strangerMergerPopup = Integer.valueOf(AppContext.getPreference("stranger_merger_popup", String.valueOf(1))).intValue();
			if (strangerMergerPopup == 0) {
				popUpEnable = true;
			}
			showMessageNotification(silentEnabled, statusbarEnable, popUpEnable, threadId, body, address, protocol, messageId, date, roomId, null, extraFlags);
		} else if (address == null || !NewsUtils.isRobotAddress(address)) {
			SharedPreferences servicePreferences = PreferencesHelper.getServicesPreferences(AppContext.getInstance());
			// For a contact whose id is below -1000000000000, one EnterpriseMessageItem is
			// inserted. The enterprise_tip flag, committed right after, stops it from being
			// inserted again.
			if (lookup != null && lookup.id < -1000000000000L && !servicePreferences.getBoolean("enterprise_tip", false)) {
				EnterpriseMessageItem item = new EnterpriseMessageItem(AppContext.getInstance(), address);
				NotificationHelper.insertMessage(AppContext.getInstance(), item);
				servicePreferences.edit().putBoolean("enterprise_tip", true).commit();
			}
			// common message
			showMessageNotification(false, true, true, threadId, body, address, protocol, messageId, date, roomId, null, extraFlags);
		}
	}

	/**
	 * Posts to the status bar with a possible popup, but plays no alert.
	 */
	@Override
	public final void updateNotification(String threadId, String body, String address, String protocol, long messageId, long date, String roomId)
			throws RemoteException {
		showMessageNotification(true, true, true, threadId, body, address, protocol, messageId, date, roomId, null, 0);
	}

	/**
	 * Posts silently to the status bar and never shows a popup.
	 */
	@Override
	public final void cancelNotification(String threadId, String body, String address, String protocol, long messageId, long date, String roomId)
			throws RemoteException {
		showMessageNotification(true, true, false, threadId, body, address, protocol, messageId, date, roomId, null, 0);
	}

	/**
	 * Plays the alert and may show the popup, but adds nothing to pendingItems and posts no
	 * status-bar entry.
	 */
	@Override
	public final void scheduleNotification(String threadId, String body, String address, String protocol, long messageId, long date, String roomId)
			throws RemoteException {
		showMessageNotification(false, false, true, threadId, body, address, protocol, messageId, date, roomId, null, 0);
	}

	/**
	 * The three booleans select which outputs run: silentEnabled true skips the sound and
	 * vibration, statusbarEnable queues and posts the item, and popUpEnable may start the desktop
	 * popup. msgSN is not read here.
	 */
	private void showMessageNotification(boolean silentEnabled, boolean statusbarEnable, boolean popUpEnable, String threadId, String body, String address,
			String protocol, long messageId, long date, String roomId, String msgSN, long flags) throws RemoteException {
		NotificationItem item = new NotificationItem(threadId, body, address, protocol, messageId, date, roomId, null);
		// 判断当前消息通知对象是否存在
		boolean dumplicate = false;
		synchronized (pendingLock) {
			if (roomId != null && !pendingItems.isEmpty()) {
				for (Iterator<NotificationItem> it = pendingItems.iterator(); it.hasNext();) {
					NotificationItem elem = it.next();
					// Thread ids are compared ignoring case. The first match is enough to mark the
					// message as a duplicate.
					if (elem.threadId != null && elem.threadId.equalsIgnoreCase(threadId)) {
						dumplicate = true;
						break;
					}
				}
			}
			// Only items that will be shown in the status bar enter pendingItems, so popup-only or
			// alert-only calls leave the count unchanged.
			if (statusbarEnable) {
				pendingItems.add(item);
			}
		}
		if (popUpEnable) {
			// check popup flag
			int popupFlag = Integer.valueOf(AppContext.getPreference("popup_name", String.valueOf(1)));
			// If you are playing voice or a call ongoing? Otherwise popup Youni
			// window
			if (!PhoneStateReceiver.isIncoming() && popupFlag == 0 && !AccountUtils.isAppForeground()
					&& Integer.valueOf(AppContext.getPreference("temp_youni_call_activity", "0")).intValue() != 1) {
				Context context = AppContext.getInstance();
				String number = NumberFormatUtils.normalize(item.address);
				ConversationInfo conversationInfo = new ConversationInfo();
				// The name prefers the contact's display name, then the nickname. Without either,
				// a room message shows the number's last four digits, so "13800001234" becomes
				// "1234", and other messages show the full number.
				ContactFinder.ContactInfo2 lookup = ContactFinder.findContact(number);
				if (lookup != null) {
					conversationInfo.contactId = lookup.id;
					conversationInfo.locked = lookup.type == 1;
					if (!TextUtils.isEmpty(lookup.displayName)) {
						conversationInfo.displayName = lookup.displayName;
					} else if (!TextUtils.isEmpty(lookup.nickName)) {
						conversationInfo.displayName = lookup.nickName;
					}
				}
				if (conversationInfo.displayName == null || conversationInfo.displayName.length() == 0) {
					if (item.roomId != null && number.length() > 4) {
						conversationInfo.displayName = number.substring(number.length() - 4);
					} else {
						conversationInfo.displayName = number;
					}
				}
				// The popup reads several ConversationInfo fields as carriers: phoneNumber holds
				// the message body, alias holds the message id, status holds the thread id,
				// avatarUrl holds the formatted time and extra holds the room id.
				conversationInfo.address = number;
				conversationInfo.phoneNumber = item.body;
				conversationInfo.isRobot = "youni".equalsIgnoreCase(item.protocol);
				conversationInfo.alias = String.valueOf(item.messageId);
				conversationInfo.status = item.threadId;
				// A message from today shows only its time; any older message shows its date.
				if (TimeFormatter.isToday(item.timestamp)) {
					conversationInfo.avatarUrl = TimeFormatter.formatTime(item.timestamp);
				} else {
					conversationInfo.avatarUrl = TimeFormatter.formatDate(item.timestamp);
				}
				conversationInfo.extra = item.roomId;
				// Robot addresses are marked muted and never open the popup.
				conversationInfo.muted = NewsUtils.isRobotAddress(item.address);
				if (!conversationInfo.muted) {
					Intent sendIntent = new Intent(context, DesktopYouniDialogActivity.class);
					sendIntent.putExtra("item", conversationInfo);
					// NEW_TASK is required to start an activity from a non-activity context.
					// SINGLE_TOP and CLEAR_TOP let a running popup receive the new message instead
					// of stacking another one.
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(sendIntent);
				}
			}
		}
		if (statusbarEnable) {
			postNotification(item, true);
		}
		// Alerts run only when the caller did not request silence.
		if (!silentEnabled) {
			boolean checkLock = false;
			// checkLock is set when bit 0 of flags is set and either the address equals "520007"
			// or the message belongs to a room. It is later passed to throttleSync as the
			// wine-reward flag.
			if (("520007".equals(address) || roomId != null) && (flags & 1L) == 1L) {
				checkLock = true;
			}
			// A message that is not a duplicate always alerts. A duplicate, which can only be a
			// room message, alerts only when checkLock is set. For example, a second pending
			// message in the same room with flags 0 stays silent.
			if (!dumplicate || roomId != null && checkLock) {
				// 判断当前消息类型是否是钱,是钱就发送通知
				MoneyMsgRecord ret = MoneyMsgStore.parseMoneyMessage(AppContext.getInstance(), body, messageId);
				// A non-null money record selects the money sound and a room id selects the chat
				// sound. threadId must be numeric, or Long.valueOf throws NumberFormatException.
				throttleSync(Long.valueOf(threadId).longValue(), roomId != null, ret != null, checkLock);
			}
		}
	}

	/**
	 * Lets at most one alert play per burst. A call plays only when no other call happened in the
	 * previous second, and every call extends the window.
	 */
	public final void throttleSync(long threadId, boolean flagSoundTemp, boolean _moneyRet, boolean _wineRet) throws RemoteException {
		synchronized (syncLock) {
			// Example: calls at 0 s, 0.3 s and 0.8 s play only the first. The count falls back to
			// 0 only at 1.8 s, so a steady stream of messages less than a second apart stays quiet
			// after the first one.
			if (syncCount.intValue() == 0) {
				playAlert(threadId, flagSoundTemp, _moneyRet, _wineRet);
			}
			syncCount = syncCount.intValue() + 1;
		}
		// The handler thread is created lazily under syncLock and reused.
		synchronized (syncLock) {
			// The HandlerThread is started once and then kept for every later call.
			if (syncHandler == null) {
				HandlerThread syncThread = new HandlerThread("nofiySyncHandler");
				syncThread.start();
				syncHandler = new Handler(syncThread.getLooper());
			}
		}
		// Each call schedules its own decrement one second later. The clamp below keeps the count
		// from going negative.
		syncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (syncLock) {
					syncCount = syncCount.intValue() - 1;
					if (syncCount.intValue() <= 0) {
						syncCount = 0;
					}
				}
			}
		}, 1000);
	}

	/**
	 * Does nothing when notify_name is 1. A notification with no content (set by setLatestEventInfo, in contentView before API 24, in the extras since) is never posted.
	 */
	private void postNotification(NotificationItem item, boolean printflag) {
		// 判断是否关闭了消息提示
		int messageNotifyEnale = Integer.valueOf(AppContext.getPreference("notify_name", String.valueOf(0))).intValue();
		if (messageNotifyEnale != 1) {
			// printflag passes through unchanged: true makes buildNotification create a new
			// Notification object, and false reuses the current one.
			buildNotification(item, printflag); // 设置消息提示内容
			NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notification.contentView != null || notification.extras.containsKey(Notification.EXTRA_TEXT)) {
				// 更新通知条
				nm.notify(3721, notification);
			}
		}
	}

	// 设置消息提示内容
	private String buildNotification(NotificationItem item, boolean printflag) {
		// Fills the shared notification field from one item: sender name, target activity, hidden
		// or visible preview, ticker, count and lights. The returned title string is also left in
		// the notification.
		String number = NumberFormatUtils.normalize(item.address);
		Context ctx = AppContext.getInstance();
		String senderName = null;
		ContactFinder.ContactInfo2 lookup = ContactFinder.findContact(number);
		if (lookup != null) {
			if (!TextUtils.isEmpty(lookup.displayName)) {
				senderName = lookup.displayName;
			} else if (!TextUtils.isEmpty(lookup.nickName)) {
				senderName = lookup.nickName;
			}
		}
		boolean isMucMessage = item.roomId != null;
		// Name fallback: with no contact name, a room message shows the number's last four digits
		// and any other message shows the whole number. In a room, a contact name that
		// PhoneNumberUtils2.compare finds equal to the number is also cut to the last four digits.
		if (senderName == null || senderName.length() == 0) {
			if (isMucMessage && number.length() > 4) {
				senderName = number.substring(number.length() - 4);
			} else {
				senderName = number;
			}
		} else if (isMucMessage && !TextUtils.isEmpty(number) && PhoneNumberUtils2.compare(senderName, number) && number.length() > 4) {
			senderName = number.substring(number.length() - 4);
		}
		// Three targets: robot addresses open NewsPaperMsgsActivity, room messages open
		// NewMucChatActivity with the cached room, and all others open ChatActivity.
		boolean isNewsMsg = NewsUtils.isRobotAddress(item.address);
		boolean isYnInboxMsg = item.tag != null;
		Intent threadIntent;
		String notify_title;
		if (isNewsMsg) {
			threadIntent = new Intent(ctx, NewsPaperMsgsActivity.class);
			// The paper array holds the thread id, the robot id, the thread id again and "2". Its
			// first slot is replaced with the notification title further down when the summary is
			// non-empty.
			threadIntent.putExtra("paper", new String[] { item.threadId, String.valueOf(NewsUtils.parseRobotId(item.address)), item.threadId,
					String.valueOf(2) });

			notify_title = senderName;
		} else if (isMucMessage) {
			RoomItem room = RoomCache.getInstance().getRoom(item.roomId);
			threadIntent = new Intent(ctx, NewMucChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("room", room);
			// Room thread ids must be numeric, or Long.parseLong throws NumberFormatException.
			bundle.putLong("threadId", Long.parseLong(item.threadId));
			threadIntent.putExtras(bundle);
			notify_title = room.getDisplayName(ctx);
		} else {
			ConversationInfo conversationInfo = new ConversationInfo();
			conversationInfo.address = number;
			conversationInfo.status = item.threadId;
			conversationInfo.isRobot = "youni".equalsIgnoreCase(item.protocol);
			if (lookup != null) {
				conversationInfo.contactId = lookup.id;
				conversationInfo.displayName = lookup.displayName;
				conversationInfo.locked = lookup.type == 1;
			}
			threadIntent = new Intent(ctx, ChatActivity.class);
			threadIntent.putExtra("item", conversationInfo);
			notify_title = senderName;
		}

		// CLEAR_TOP brings an existing instance of the target activity forward instead of stacking
		// a new one.
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 设置标题
		CharSequence notification_summary;
		// A non-zero preview_name hides every message body. sms_safe defaults to 1; a value of 0
		// turns on the privacy rules handled below.
		int preview_name = Integer.valueOf(AppContext.getPreference("preview_name", String.valueOf(0)));
		int sms_safe = Integer.valueOf(AppContext.getPreference("sms_safe", String.valueOf(1)));
		String messageBody = item.body;
		// Only items that carry a tag have the feed signature prefix removed before the snippet is
		// built.
		if (isYnInboxMsg && messageBody.startsWith(FeedMessage.SignaturePrefix)) {
			messageBody = messageBody.substring(FeedMessage.SignaturePrefix.length());
		}
		// A null snippet becomes an empty string, so the string concatenations and length checks
		// below never see null.
		notification_summary = SpanFormatter.buildSnippet(ctx, messageBody, 1);
		if (notification_summary == null) {
			notification_summary = "";
		}
		// In rooms the summary starts with "sender : " so the speaker is visible.
		if (isMucMessage) {
			notification_summary = senderName + " : " + notification_summary;
		}
		// Hiding replaces the whole summary, room prefix included, with the sender and the
		// hide-message text.
		if (preview_name != 0) {
			notification_summary = senderName + " : " + ctx.getString(R.string.notifi_hide_message);
		} else {
			if (sms_safe == 0) {
				int sms_safe_range = Integer.valueOf(AppContext.getPreference("sms_safe_range", String.valueOf(1)));
				// With sms_safe_range 1, only senders listed in SpecialContactsTable with
				// scontact_type=1 are hidden, matched by PHONE_NUMBERS_EQUAL. Any other range
				// hides every sender.
				if (sms_safe_range == 1) {
					Cursor cursor = null;
					try {
						cursor = ctx.getContentResolver().query(SpecialContactsTable.uri, null, "scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
								new String[] { number }, null);
						if (cursor != null && cursor.getCount() > 0) {
							notification_summary = senderName + " : " + ctx.getString(R.string.notifi_hide_message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					notification_summary = senderName + " : " + ctx.getString(R.string.notifi_hide_message);
				}
			}
		}

		// A new Notification object is created only on the first build or when printflag is true.
		// Otherwise the existing one keeps its icon and when-time.
		if (notification == null || printflag) {
			if (isNewsMsg && notification_summary != null && notification_summary.length() > 0) {
				// 这里新闻推送,标题显示范围是30个字符
				StringBuilder buffer = new StringBuilder();
				int i = 0;
				// News summaries drop CR, LF and spaces from the first 40 characters and are then
				// cut to 30. Example: 40 characters containing 5 spaces leave 35, which become the
				// first 30 plus "...".
				int len = notification_summary.length() > 40 ? 40 : notification_summary.length();
				while (i < len) {
					char c = notification_summary.charAt(i);
					if (c != '\r' && c != '\n' && c != ' ') {
						buffer.append(c);
					}
					i++;
				}
				// When the title is missing or is itself a robot address, a tag extracted from the
				// summary becomes the title if one is found.
				if (notify_title == null || NewsUtils.isRobotAddress(notify_title)) {
					String tag = NewsUtils.extractTag(notification_summary.toString());
					notify_title = tag != null ? tag : notify_title;
				}
				if (buffer.length() > 30) {
					notification_summary = buffer.subSequence(0, 30) + "...";
				} else {
					notification_summary = buffer.subSequence(0, buffer.length());
				}
				// Overwrites the paper extra set earlier so its first slot carries the resolved
				// title.
				threadIntent.putExtra("paper", new String[] { notify_title, String.valueOf(NewsUtils.parseRobotId(item.address)), item.threadId,
						String.valueOf(2) });
			}
			if (isYnInboxMsg) {
				notification = new Notification(R.drawable.icn_youni, notification_summary, System.currentTimeMillis());
			} else {
				notification = new Notification(R.drawable.icn_youni, notification_summary, System.currentTimeMillis());
			}
		}

		// set ticker text, notification title, intent and icon
		// 设置消息提示信息
		StringBuilder space = new StringBuilder();

		// Appends one space per pending item to the ticker, so the ticker text changes whenever
		// the count changes.
		for (int i = 0; i < pendingItems.size(); i++) {
			space.append(" ");
		}
		notification.tickerText = notification_summary.toString() + space.toString();
		CharSequence fromText = notification_summary.toString();
		CharSequence title = ctx.getString(R.string.imcoming_message_tip, fromText);
		// Request code 0 with FLAG_UPDATE_CURRENT means each new build replaces the extras of an
		// earlier PendingIntent for the same target activity, so a tap always opens the newest
		// conversation.
		notification.setLatestEventInfo(ctx, notify_title, title, PendingIntent.getActivity(ctx, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// build number
		notification.number = pendingItems.size();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (isNewsMsg) {
			// News notifications clear themselves when tapped; chat notifications stay until
			// removeTag or setTimestamp removes them.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		return title.toString();
	}

	@Override
	public final void setTimestamp(String threadId, long messageId) throws RemoteException {
		// Removes one message from the pending stack and refreshes or cancels the shared
		// notification to match.
		synchronized (pendingLock) {
			// Nothing has been built yet, so there is nothing to update.
			if (notification == null || pendingItems == null) {
				return;
			}
			boolean shouldRefresh = false;
			// 只有最新的一条可按会话和消息同时匹配
			boolean checkTop = true;
			// Walks a clone from the top down while removing from the original by the same index.
			// Removing at index i leaves every lower index valid.
			Stack<NotificationItem> tmpItems = (Stack<NotificationItem>) pendingItems.clone();
			NotificationItem item = null;
			for (int i = tmpItems.size() - 1; i >= 0; i--) {
				item = tmpItems.get(i);
				// Only the topmost item may match on both thread id and message id. When it
				// matches, it is removed and the next item down is rebuilt as the new headline.
				if (checkTop) {
					checkTop = false;
					if (item != null && threadId != null && threadId.equalsIgnoreCase(item.threadId) && messageId == item.messageId) {
						pendingItems.remove(i);
						shouldRefresh = true;
						continue;
					}
				}
				if (shouldRefresh) {
					// printflag false keeps the current Notification object and only refreshes its
					// text, intent and count.
					buildNotification(item, false);
					shouldRefresh = false;
				}
				// Below the top, the first item with the same message id is removed, whatever its
				// thread. Example: stack a(1), b(2), c(3) with call (other thread, 1) removes a
				// but leaves c's text on screen, while (c's thread, 3) removes c and rebuilds from
				// b.
				if (messageId == item.messageId) {
					pendingItems.remove(i);
					break;
				}
			}
			notification.number = pendingItems.size();
			if (notification.number == 0) {
				// When no items are left, removeTag(null) finds the stack empty and cancels id
				// 3721.
				removeTag(null);
				return;
			} else {
				((NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).notify(3721,
						notification);
				return;
			}
		}
	}

	/** 播放警告声音和执行震动 */
	@Override
	public final void setDelay(long threadId) throws RemoteException {
		// Plays the alert directly, without throttleSync's one-second window.
		playAlert(threadId, false, false, false);
	}

	/** 播放警告声音和执行震动 */
	private void playAlert(long threadId, boolean flagSoundTemp, boolean _moneyRet, boolean _wineRet) throws RemoteException {
		Context ctx = AppContext.getInstance();
		// Sound plays only when mutable_name is 0, the default, and no call is incoming. Vibration
		// below runs regardless of both.
		int mutableflag = Integer.valueOf(AppContext.getPreference("mutable_name", String.valueOf(0))).intValue();
		if (mutableflag == 0 && !PhoneStateReceiver.isIncoming()) {
			// A threadId of -1 marks alerts that do not belong to a conversation. Sounds are
			// chosen in this order: money, then wine reward, then the chat sound for global
			// threads or room messages, and otherwise playSound with 0.
			if (threadId != -1l) {
				if(_moneyRet){
					SoundPlayer.playRawResource(ctx, R.raw.qp_receive_money);
				} else if (_wineRet) {
					SoundPlayer.playRawResource(ctx, R.raw.wine_reward);
				} else if (ChatHelper.isGlobalThreadId(threadId)) {
					SoundPlayerController.playChattingSound(ctx);
				} else {
					if (flagSoundTemp) {
						SoundPlayerController.playChattingSound(ctx);
					} else {
						SoundPlayerController.playSound(ctx, 0);
					}
				}
			} else {
				if (_wineRet) {
					SoundPlayer.playRawResource(ctx, R.raw.wine_reward);
				} else {
					SoundPlayerController.playSound(ctx, 0);
				}
			}
		}
		// Vibration follows the vibrate_name setting for every alert.
		VibrateUtil vibrateUtil = new VibrateUtil(ctx);
		// For global threads, the second vibrate argument is false while the keyguard restricts
		// input and true otherwise. Every other alert passes false.
		if (threadId != -1 && ChatHelper.isGlobalThreadId(threadId)) {
			KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
			if (km.inKeyguardRestrictedInputMode()) {
				vibrateUtil.vibrate(Integer.valueOf(AppContext.getPreference("vibrate_name", String.valueOf(0))), false);
			} else {
				vibrateUtil.vibrate(Integer.valueOf(AppContext.getPreference("vibrate_name", String.valueOf(0))), true);
			}
		} else {
			vibrateUtil.vibrate(Integer.valueOf(AppContext.getPreference("vibrate_name", String.valueOf(0))), false);
		}
	}

	/** 清除状态栏通知 */
	@Override
	public final void clear() throws RemoteException {
		((NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4953);
	}

	/**
	 * Returns null rather than an empty set when nothing is pending. Otherwise it returns the
	 * distinct non-null thread ids.
	 */
	public final HashSet<String> getPendingThreadIds() {
		HashSet<String> hashset = null;
		synchronized (pendingLock) {
			if (!pendingItems.isEmpty()) {
				hashset = new HashSet<String>();
				for (NotificationItem notificationitem : pendingItems) {
					if (notificationitem.threadId != null) {
						hashset.add(notificationitem.threadId);
					}
				}
			}
		}
		return hashset;
	}

	/**
	 * Drops pending items whose message no longer exists or has been read, and tells YouniService
	 * about each one.
	 */
	public final void pruneReadNotifications() throws RemoteException {
		synchronized (pendingLock) {
			if (pendingItems.isEmpty()) {
				return;
			}
			// Iterates over a clone because setTimestamp removes from pendingItems. The nested
			// synchronized block on pendingLock re-enters the monitor this thread already holds.
			for (NotificationItem notificationitem : (Stack<NotificationItem>) pendingItems.clone()) {
				// Items with no thread id or a message id of 0 cannot be looked up and are kept.
				if (notificationitem.threadId == null || notificationitem.messageId == 0L)
					continue;
				Cursor cursor = null;
				boolean flag1 = false;
				try {
					// 判断短信还是一信
					Uri uri = SmsHelper.getSmsBaseUri(notificationitem.messageId);
					cursor = AppContext.getInstance().getContentResolver().query(uri, new String[] { "_id", "read" }, "_id=? AND thread_id=?",
							new String[] { "" + notificationitem.messageId, notificationitem.threadId }, null);
					// A missing row means the message is gone. The item is removed and flag1 stays
					// false, so the read check below does not remove it a second time.
					if (cursor == null || cursor.getCount() == 0) {
						setTimestamp(notificationitem.threadId, notificationitem.messageId);
						MessageSender.getInstance();
						MessageSender.startYouniService(notificationitem.threadId, notificationitem.messageId);
						flag1 = false;
					} else {
						flag1 = false;
						if (cursor.moveToFirst())
							flag1 = cursor.getInt(1) == 1;
					}
					// A read message is removed only when its thread status is 0 and it carries no
					// tag.
					if (YouniService.getThreadStatus(notificationitem.threadId) == 0 && flag1 && notificationitem.tag == null) {
						setTimestamp(notificationitem.threadId, notificationitem.messageId);
						MessageSender.getInstance();
						MessageSender.startYouniService(notificationitem.threadId, notificationitem.messageId);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

	/**
	 * Shows the upload-failure notice under id 7150. Tapping it opens ChatActivity with thread_id
	 * and _id extras. It always returns true and alerts with the non-thread sound when enable is
	 * set.
	 */
	@Override
	public final boolean checkEnabled(boolean enable, long threadId, long messageId) throws RemoteException {
		// 提示文件上传失败
		Context mContext = AppContext.getInstance();
		CharSequence title = mContext.getString(R.string.file_upload_fail_notif_title);
		CharSequence content = mContext.getString(R.string.file_upload_fail_notif_content);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		Intent threadIntent = new Intent(mContext, ChatActivity.class);
		threadIntent.setAction(Intent.ACTION_VIEW);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		threadIntent.putExtra("thread_id", threadId);
		threadIntent.putExtra("_id", messageId);
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7150, mNotification);
		if (enable) setDelay(-1);
		return true;
	}

	/**
	 * Same as checkEnabled, but with the download-failure texts and id 7152.
	 */
	@Override
	public final boolean checkVisible(boolean enable, long threadId, long messageId) throws RemoteException {
		// 提示文件下载失败
		Context mContext = AppContext.getInstance();
		CharSequence title = mContext.getString(R.string.file_download_fail_notif_title);
		CharSequence content = mContext.getString(R.string.file_download_fail_notif_content);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		Intent threadIntent = new Intent(mContext, ChatActivity.class);
		threadIntent.setAction(Intent.ACTION_VIEW);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		threadIntent.putExtra("thread_id", threadId);
		threadIntent.putExtra("_id", messageId);
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7152, mNotification);
		if (enable) setDelay(-1);
		return true;
	}

	/**
	 * Download success uses id 7151 and passes the real threadId to setDelay, so a global thread
	 * gets its chat sound and vibration.
	 */
	@Override
	public final boolean checkActive(boolean enable, long threadId, long messageId) throws RemoteException {
		// 提示文件下载成功
		Context mContext = AppContext.getInstance();
		CharSequence title = mContext.getString(R.string.file_download_success_notif_title);
		CharSequence content = mContext.getString(R.string.file_download_success_notif_content);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		Intent threadIntent = new Intent(mContext, ChatActivity.class);
		threadIntent.setAction(Intent.ACTION_VIEW);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		threadIntent.putExtra("thread_id", threadId);
		threadIntent.putExtra("_id", messageId);
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7151, mNotification);
		if (enable) setDelay(threadId);
		return true;
	}

	@Override
	public final void flush() throws RemoteException {
		// Cancels all three file-transfer notices together.
		NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// 通知文件上传失败
		nm.cancel(7150);
		// 通知文件下载失败
		nm.cancel(7152);
		// 通知文件下载成功
		nm.cancel(7151);
	}

	@Override
	public final void showNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException {
		// Announces a finished plugin download. Tapping it opens the package installer on the
		// downloaded file.
		Context mContext = AppContext.getInstance();
		String title = mContext.getString(R.string.plugin_notify_download_finished, name);
		String content = mContext.getString(R.string.plugin_notify_download_finished_content, name);
		Notification mNotification = new Notification(R.drawable.notify_success_icn, title, System.currentTimeMillis());
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		File file = new File(PluginDownloadManager.pluginDir, PluginDownloadManager.getFileName(packageName));
		// When the file is absent, a toast is shown, and the notification is still posted with an
		// empty intent.
		if (!file.exists()) {
			Toast.makeText(mContext, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
			// Without the file, an empty intent is given to getActivity. The notification is still
			// posted after a toast.
			installIntent = new Intent();
		} else {
			installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The id also serves as the PendingIntent request code, so each plugin keeps its own
		// intent. The three plugin ranges stay apart only while id is below 100000000; for
		// example, 1100000000 + 100000000 equals hideNotice's id for 0.
		int notificationId = 1100000000 + id;
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, notificationId, installIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, mNotification);
		if (ringtone) setDelay(-1);
	}

	@Override
	public final void hideNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException {
		Context mContext = AppContext.getInstance();
		// Plugin-update notice under 1200000000 + id. Tapping it opens the intent built by
		// PluginUtils2.createPluginIntent.
		String title = mContext.getString(R.string.plugin_notify_has_update, name);
		String content = mContext.getString(R.string.plugin_notify_has_update_content, name);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		Intent mainIntent = PluginUtils2.createPluginIntent(mContext, packageName);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		int notificationId = 1200000000 + id;
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, mNotification);
		if (ringtone) setDelay(-1);
	}

	@Override
	public final void refreshNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException {
		// 插件下载失败通知
		Context mContext = AppContext.getInstance();
		// Plugin download-failure notice under 1300000000 + id, with the same tap intent as the
		// update notice.
		String title = mContext.getString(R.string.plugin_notify_download_fail, name);
		String content = mContext.getString(R.string.plugin_notify_download_fail_content, name);
		Notification mNotification = new Notification(R.drawable.notify_fail_icn, title, System.currentTimeMillis());
		Intent mainIntent = PluginUtils2.createPluginIntent(mContext, packageName);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		int notificationId = 1300000000 + id;
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, mNotification);
		if (ringtone) setDelay(-1);
	}

	@Override
	public final void sendNotice(boolean ringtone, String sender, String message, String messageId) throws RemoteException {
		// 插件广告提醒
		Context mContext = AppContext.getInstance();
		// Ad notice under the fixed id 9876, so each new ad replaces the previous one. The ad id
		// reaches YouniActivity as the adId extra.
		Intent mainIntent = new Intent(mContext, YouniActivity.class);
		mainIntent.putExtra("adId", messageId);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification mNotification = new Notification(R.drawable.icn_youni, sender, System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, sender, message, PendingIntent.getActivity(mContext, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(9876, mNotification);
		if (ringtone) setDelay(-1);
		PluginAdHandler mPluginAdHandler = new PluginAdHandler(mContext);
		// A messageId that is not numeric is printed and skipped; the notification has already
		// been posted.
		try {
			mPluginAdHandler.onAdShown(Integer.parseInt(messageId));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void setNoticeLevel(boolean ringtone, String sender, int amount) throws RemoteException {
		Context mContext = AppContext.getInstance();
		Intent threadIntent = new Intent(mContext, SettingsBlackListActivity.class);
		// Keeps a running total of blocked messages in the black_list_nofi_count preference.
		// amount is a delta, and a stored value that cannot be parsed counts as 0.
		int oldAmount = 0;
		try {
			oldAmount = Integer.parseInt(AppContext.getPreference("black_list_nofi_count", "0"));
		} catch (NumberFormatException e) {
		}
		amount += oldAmount;
		// The total is clamped at zero. Example: a stored 2 plus an amount of -3 gives -1, which
		// is stored as 0 and cancels id 9877.
		if (amount < 0) {
			amount = 0;
		}
		AppContext.putPreference("black_list_nofi_count", String.valueOf(amount));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (amount <= 0) {
			nm.cancel(9877);
			return;
		} else {
			CharSequence title;
			CharSequence content;
			// The single-message text names the sender only when the total is exactly 1 and a
			// sender is given; otherwise the count texts are used.
			if (amount == 1 && !TextUtils.isEmpty(sender)) {
				title = mContext.getString(R.string.black_block_one_message_title);
				content = mContext.getString(R.string.black_block_one_message_content, sender);
			} else {
				title = mContext.getString(R.string.black_block_n_message_title, amount);
				content = mContext.getString(R.string.black_block_n_message_content, amount);
			}
			Notification mNotification = new Notification(R.drawable.icon_block_noti, title, System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			nm.notify(9877, mNotification);
			if (ringtone) setDelay(-1);
		}
	}

	@Override
	public final void setVisible(boolean flag) throws RemoteException {
		// 短信备份在通知栏显示
		Context mContext = AppContext.getInstance();
		// Reports the result of deleting the SMS backup. Tapping it opens BackupActivity on tab 1.
		Intent threadIntent = new Intent(mContext, BackupActivity.class);
		// 显示Youni备份
		threadIntent.putExtra("tab_index", 1);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		CharSequence title = null;
		if (flag) {
			// 短信备份删除完成
			title = mContext.getString(R.string.delete_sms_backup_successed);
		} else {
			// 短信备份删除失败
			title = mContext.getString(R.string.delete_sms_backup_failed);
		}

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, title, "", PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(9654430, mNotification);
		// An alert always plays here, whatever the result.
		setDelay(-1);
	}

	@Override
	public final void setMessage(boolean ringtone, String emotionName) throws RemoteException {
		Context mContext = AppContext.getInstance();
		Intent threadIntent = new Intent(mContext, EmotionPackageManagerActivity.class);
		threadIntent.putExtra("tab_index", 1);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		CharSequence title, content;
		// The ringtone argument means success here. It is also passed to EmotionCache.countStatus,
		// and a count above 1 switches to the plural texts.
		int totalDownloadedStatusCount = EmotionCache.countStatus(ringtone);
		if (ringtone) {
			// 表情包下载成功
			if (totalDownloadedStatusCount > 1) {
				title = mContext.getString(R.string.emotion_download_successed_noti_title_mutil, totalDownloadedStatusCount);
				content = mContext.getString(R.string.emotion_download_successed_noti_content_mutil, emotionName, totalDownloadedStatusCount);
			} else {
				title = mContext.getString(R.string.emotion_download_successed_noti_title, emotionName);
				content = mContext.getString(R.string.emotion_download_successed_noti_content, emotionName);
			}
		} else {
			// 表情包下载失败
			if (totalDownloadedStatusCount > 1) {
				title = mContext.getString(R.string.emotion_download_failed_noti_title_mutil, totalDownloadedStatusCount);
				content = mContext.getString(R.string.emotion_download_failed_noti_content_mutil, emotionName, totalDownloadedStatusCount);
			} else {
				title = mContext.getString(R.string.emotion_download_failed_noti_title, emotionName);
				content = mContext.getString(R.string.emotion_download_failed_noti_content, emotionName);
			}
		}

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.icn_youni, title, System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Success and failure use separate ids, so both notices can be shown at once.
		if (ringtone) {
			nm.notify(96544390, mNotification);
		} else {
			nm.notify(96544391, mNotification);
		}
		setDelay(-1);
	}

	@Override
	public final void dismiss() throws RemoteException {
		NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// 表情包下载成功
		nm.cancel(96544390);
		// 表情包下载失败
		nm.cancel(96544391);
	}

	/**
	 * Reports the backup result under id 9654431, with the saved count on success. On failure the
	 * content shows both the count and the failure count.
	 */
	public final void showBackupResult(boolean success, int count, int failedCount, int errorCode) throws RemoteException {
		// 短信备份结果在通知栏显示
		Context mContext = AppContext.getInstance();
		Intent threadIntent = new Intent(mContext, BackupActivity.class);
		threadIntent.putExtra("tab_index", 1);
		threadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		CharSequence ticker, title, content;
		if (success) {
			ticker = mContext.getString(R.string.notify_backup_successed);
			title = mContext.getString(R.string.toast_successed_backup, count);
			content = mContext.getString(R.string.notify_backup_successed_content);
		} else {
			ticker = mContext.getString(R.string.notify_backup_failed);
			switch (errorCode) {
			// Error code -6 gets the password-error title; every other code gets the generic
			// failure title.
			case -6:
				// 备份密码错误
				title = mContext.getString(R.string.notify_backup_password_error);
				break;
			default:
				title = mContext.getString(R.string.notify_backup_failed);
				break;
			}
			content = mContext.getString(R.string.notify_backup_failed_content, count, failedCount);
		}

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.icn_youni, ticker, System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, title, content, PendingIntent.getActivity(mContext, 0, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(9654431, mNotification);
		setDelay(-1);
	}

	@Override
	public final void setTime(long threadId) throws RemoteException {
		// Cancels the send-failure notice that setSource or notifyGroupSendFailed posted for this
		// thread and resets its failure count. The id is 987800000 plus the thread id cast to int.
		NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(987800000 + (int) threadId);
		synchronized (threadCounts) {
			threadCounts.remove(String.valueOf(threadId));
		}
	}

	@Override
	public final void pause() throws RemoteException {
		((NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(987900000);
	}

	@Override
	public final void resume() throws RemoteException {
		((NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(98800000);
	}

	public final void notifyGroupSendFailed(long threadId, int failedCount) throws RemoteException {
		// Shows a group-send failure for a thread, or only alerts when the thread is global.
		Context mContext = AppContext.getInstance();
		String MESSAGE_COLUMNS[] = { "thread_id", "address" };
		Uri uri = SmsHelper.getSmsUri(threadId);
		String threadIdString = "";
		// Reads the first row of the thread's messages to confirm its thread id. With no rows
		// threadIdString stays empty, parseLong fails and the method returns without notifying.
		Cursor c = mContext.getContentResolver().query(uri, MESSAGE_COLUMNS, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0 && c.moveToFirst()) {
					c.getString(c.getColumnIndex("address"));
					threadIdString = String.valueOf(c.getInt(c.getColumnIndex("thread_id")));
				}
			} finally {
				c.close();
			}
		}
		long tempThradId = 0;
		try {
			tempThradId = Long.parseLong(threadIdString);
		} catch (NumberFormatException e) {
			return;
		}
		if (!TextUtils.isEmpty(threadIdString)) {
			if (ChatHelper.isGlobalThreadId(tempThradId)) {
				// 弹出小灯和震动
				setDelay(tempThradId);
			} else {
				// DraftCache is initialized here if it is absent, before Conversation.getById is
				// called.
				if (DraftCache.getInstance() == null) {
					DraftCache.init(mContext);
				}
				Conversation mContactSessionFactory = Conversation.getById(mContext, tempThradId, true);
				ConversationBinder mConversationBinder = new ConversationBinder(mContext);
				ConversationInfo conversationItem = mConversationBinder.getItem(mContactSessionFactory);
				String name = conversationItem.displayName;
				Intent intent;
				// Group conversations open GroupChatActivity; all others open ChatActivity.
				if (conversationItem.isGroup) {
					intent = new Intent(mContext, GroupChatActivity.class);
				} else {
					intent = new Intent(mContext, ChatActivity.class);
				}
				intent.putExtra("item", conversationItem);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				CharSequence content;
				content = mContext.getString(R.string.group_send_failed_content, failedCount);
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification mNotification = new Notification(R.drawable.notify_fail_icn, mContext.getString(R.string.group_send_failed_title), System.currentTimeMillis());
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(mContext, mContext.getString(R.string.group_send_failed_title), content, PendingIntent.getActivity(mContext,
						(int) tempThradId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				nm.notify(987800000 + (int) tempThradId, mNotification);
				setDelay(-1);
			}
		}
	}

	@Override
	public final void setSource(String threadId) throws RemoteException {
		// Shows the per-thread SMS send-failure notice. threadId must be numeric, or
		// Long.parseLong throws NumberFormatException.
		Context mContext = AppContext.getInstance();
		String MESSAGE_COLUMNS[] = { "thread_id", "address" };
		Uri uri = SmsHelper.getSmsUri(Long.parseLong(threadId));
		String threadIdString = "";
		Cursor c = mContext.getContentResolver().query(uri, MESSAGE_COLUMNS, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0 && c.moveToFirst()) {
					int columnIndex = c.getColumnIndex("thread_id");
					threadIdString = String.valueOf(c.getInt(columnIndex));
				}
			} finally {
				c.close();
			}
		}
		long tempThradId = 0;
		try {
			tempThradId = Long.parseLong(threadIdString);
		} catch (NumberFormatException e) {
			return;
		}
		if (!TextUtils.isEmpty(threadIdString)) {
			if (ChatHelper.isGlobalThreadId(tempThradId)) {
				setDelay(tempThradId);
			} else {
				// 发送失败
				if (DraftCache.getInstance() == null) {
					DraftCache.init(mContext);
				}
				Conversation mContactSessionFactory = Conversation.getById(mContext, tempThradId, true);
				ConversationBinder mConversationBinder = new ConversationBinder(mContext);
				ConversationInfo conversationItem = mConversationBinder.getItem(mContactSessionFactory);
				String name = conversationItem.displayName;
				Intent intent;
				if (conversationItem.isGroup) {
					intent = new Intent(mContext, GroupChatActivity.class);
				} else {
					intent = new Intent(mContext, ChatActivity.class);
				}
				intent.putExtra("item", conversationItem);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Counts failures per thread: the first failure shows 1, and a second one before
				// setTime shows 2. The count is stored back for the next failure.
				int totalFailedCount = 1;
				synchronized (threadCounts) {
					if (threadCounts.containsKey(threadIdString)) {
						totalFailedCount += threadCounts.get(threadIdString);
					}
					threadCounts.put(threadIdString, totalFailedCount);
				}
				CharSequence content;
				content = mContext.getString(R.string.sms_send_failed_noti_content, totalFailedCount, name);
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification mNotification = new Notification(R.drawable.notify_fail_icn, mContext.getString(R.string.sms_send_failed_noti_title), System.currentTimeMillis());
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(mContext, mContext.getString(R.string.sms_send_failed_noti_title), content, PendingIntent.getActivity(mContext,
						(int) tempThradId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				nm.notify(987800000 + (int) tempThradId, mNotification);
				setDelay(-1);
			}
		}
	}

	@Override
	public final void logEvent(String messageId, String dataId, String notType, String msg, String name, String open) throws RemoteException {
		// Posts a timeline event notice under 98810000. The extras tell WineMainActivity which
		// screen to open.
		Context mContext = AppContext.getInstance();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = mContext.getResources().getString(R.string.youni_wine_label);
		Intent mIntent = new Intent(mContext, WineMainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.setAction("com.quararex.youni.wine");
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Posts and forwards only ask for an immediate refresh.
		if ("post".equals(notType) || "forward".equals(notType)) {
			mIntent.putExtra("UPDATE_IMMEDIATELY", true);
		} else if ("comment".equals(notType) || "like".equals(notType)
				|| "rewards".equals(notType) || "self-comment".equals(dataId)) {
			// 资源评论
			int amount = com.quararex.youni.wine.modules.notification.NotificationHelper.countUnreadNotifications(mContext);
			// With more than one unread notification the list opens; with exactly one the feed
			// detail opens. With none, neither flag is set, but the target extras are still added.
			if (amount > 1) {
				mIntent.putExtra("ENTER_NOTIFICATION", true);
			} else if (amount == 1) {
				mIntent.putExtra("ENTER_FEED_DETAIL", true);
			}
			mIntent.putExtra("UPDATE_IMMEDIATELY", true);
			mIntent.putExtra("NOTIFICATION_TARGET", dataId);
			mIntent.putExtra("NOTIFICATION_RESOURCE_ID", messageId);
			mIntent.putExtra("NOTIFICATION_SOURCE_NAME", name);
			mIntent.putExtra("NOTIFICATION_ACTION", notType);
			mIntent.putExtra("NOTIFICATION_ID", open);
		} else {
			mIntent.putExtra("ENTER_NOTIFICATION", true);
		}
		// Cancels the previous notice before posting, so the new one appears as new rather than as
		// a quiet update.
		nm.cancel(98810000);
		Notification mNotification = new Notification(R.drawable.icn_youni, msg, System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, title, msg, PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(98810000, mNotification);
		// Only rewards play a sound, the wine-reward sound through playAlert; no other event type
		// alerts.
		if("rewards".equals(notType)){
			// 被打赏提醒
			playAlert(-1l, false, false, true);
		}
	}

	@Override
	public final void release() throws RemoteException {
		NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the timeline notice posted by logEvent.
		nm.cancel(98810000);
	}

	/**
	 * Snapshot of one incoming message as it is held in pendingItems, used to rebuild the
	 * notification and match later removals.
	 */
	private final class NotificationItem {
		/**
		 * Thread id kept as a string; removals compare it ignoring case, and room intents parse it
		 * as a number.
		 */
		private String threadId;
		private String body;
		private String address;
		private String protocol;
		private long messageId;
		/**
		 * Message date; the popup shows it as a time for today and as a date otherwise.
		 */
		private long timestamp;
		/**
		 * Non-null for room messages, which changes the title, the target activity, the name
		 * shortening and the duplicate check.
		 */
		private String roomId;
		/**
		 * A non-null tag strips the feed signature prefix and prevents the read-based removal in
		 * pruneReadNotifications. Every construction in this class passes null.
		 */
		private String tag;

		public NotificationItem(String threadId, String body, String address, String protocol, long messageId, long timestamp, String roomId, String tag) {
			this.threadId = threadId;
			this.body = body;
			this.address = address;
			this.protocol = protocol;
			this.messageId = messageId;
			this.timestamp = timestamp;
			this.roomId = roomId;
			this.tag = tag;
		}
	}
}
