package com.quararex.youni.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quararex.qp.modules.reward.RewardHelper;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.data.MessageSender2;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackage;
import com.quararex.youni.emotion.EmotionPackageDownloader;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.ContactManager;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.modules.archive.ArchiveManager;
import com.quararex.youni.modules.backup.BackupManager;
import com.quararex.youni.modules.backup.BackupMessage;
import com.quararex.youni.modules.backup.BackupStatus;
import com.quararex.youni.modules.backup.NotificationHelper;
import com.quararex.youni.modules.backup.ResultListener;
import com.quararex.youni.modules.favcontact.RecentContactsSync;
import com.quararex.youni.modules.stat.SmsStatUpdater;
import com.quararex.youni.modules.settings.SoundPlayer;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.ServiceBinderStub;
import com.quararex.youni.network.web.MessageActionCommand;
import com.quararex.youni.network.web.NetworkSender;
import com.quararex.youni.receiver.YouniMessageReceiver;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ErrorLogManager;
import com.quararex.youni.wine.modules.publish.PublishManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The app's background service. It holds the network connection (NetworkManager), the status bar
 * notifier (MessageNotifier) and the unread messages of each thread, runs the SMS backup and
 * restore, and handles the actions the app starts it with (onHandleIntent). Its listeners and
 * tasks are its nested classes and the YouniService$N classes.
 */
public class YouniService extends DefaultService {
	/** The UI process, when the app runs in two processes; null in one process. */
	public static IRemoteService uiService;

	private static MessageNotifier notifier;
	/** Unread message ids of each thread id. */
	private static final HashMap<String, HashSet<String>> unreadMessages = new HashMap<String, HashSet<String>>();

	/** The other process, when the app runs in two; null in one process. */
	IRemoteService remoteService;
	/** An automatic backup is due; cleared when one succeeds. */
	boolean autoBackupPending;
	/** SMS handled and not yet counted into the send stats (SmsStatsCountdown, MmsSmsSyncCountdown). */
	Integer syncSmsCount = Integer.valueOf(0);
	Integer syncMmsSmsCount = Integer.valueOf(0);

	private NetworkManager networkManager;
	/** The running backup or restore, null when none runs. */
	private BackupManager backupManager;
	/** 1 once the running backup or restore is cancelled, 2 once it is sent to the background. */
	private int backupCancelState;
	private Handler handler;
	/** Values kept for other processes (GroupRecipients in travelling mode). */
	private final HashMap<String, String> entries = new HashMap<String, String>();
	private BroadcastReceiver errorReceiver;
	/** Receives the network's messages, the send results and the screen state while the service runs. */
	private BroadcastReceiver messageReceiver;
	/** Downloads the emotion shop's packages, one at a time. */
	private EmotionPackageDownloader emotionDownloader;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quararex.youni.action_sms_bs_uploading".equals(action)) {
				startBackup(0);
			} else if ("com.quararex.youni.action_sms_bs_restoring".equals(action)) {
				startRestore(intent.getStringArrayListExtra("contacts"));
			} else if ("com.quararex.youni.action_sms_bs_cancel".equals(action)) {
				backupCancelState = 1;
				if (backupManager != null) {
					backupManager.cancelTransfers();
				}
			} else if ("com.quararex.youni.action_sms_bs_cancel_bg".equals(action)) {
				backupCancelState = 2;
			} else if ("com.quararex.youni.action_sms_bs_init".equals(action)) {
				BackupManager.fetchBackupTimes(YouniService.this, new LastBackupListener(YouniService.this));
			} else if ("com.quararex.youni.action_sms_bs_update_auto_config".equals(action)) {
				autoBackupPending = "1".equals(AppContext.getPreference("key_sms_bs_auto_backup", "0"));
				if (autoBackupPending) {
					startBackup(2);
				}
			} else if ("com.quararex.youni.DOWNLOAD_EMOTION_THUMB".equals(action)) {
				new YouniService$8(YouniService.this, "emotion-thumb",
						intent.getStringExtra("extra_emotion_thumb_url"),
						intent.getStringExtra("extra_emotion_uid")).start();
			} else if ("com.quararex.youni.GET_EMOTION_LIST".equals(action)) {
				new Thread("emotion-list") {
					@Override
					public void run() {
						fetchEmotionList();
					}
				}.start();
			} else if ("com.quararex.youni.DOWNLOAD_EMOTION".equals(action)
					|| "com.quararex.youni.PAUSE_DOWNLOAD_EMOTION".equals(action)
					|| "com.quararex.youni.CANCEL_DOWNLOAD_EMOTION".equals(action)) {
				EmotionPackage ep = (EmotionPackage) intent.getSerializableExtra("extra_emotion_package_info");
				if (ep != null) {
					// the downloader's file of the package, named as the shop reads its progress
					String name = ep.downloadUrl != null ? new File(ep.downloadUrl).getName().replace(".sep", "")
							: ep.name != null ? ep.name : "";
					File file = new File(EmotionCache.downloadDir, name + "_" + ep.id + ".etmp");
					if ("com.quararex.youni.PAUSE_DOWNLOAD_EMOTION".equals(action)) {
						emotionDownloader.cancel(file);
					} else if ("com.quararex.youni.CANCEL_DOWNLOAD_EMOTION".equals(action)) {
						// stopped as a pause, and what it held (running or paused) goes
						emotionDownloader.cancel(file);
						file.delete();
						new File(file.getPath() + ".p").delete();
					} else {
						EmotionCache.createDirs();
						// a paused download goes on from what it holds
						new File(file.getPath() + ".p").renameTo(file);
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						emotionDownloader.enqueue(file);
					}
				}
			} else if ("com.quararex.youni.action_cancel_stranger_message_notification".equals(action)) {
				ArrayList<String> threadIds = intent.getStringArrayListExtra("thread_id_list");
				if (threadIds != null) {
					for (String threadId : threadIds) {
						try {
							getNotifier().removeTag(threadId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	private final IYouniService.Stub binder = new IYouniService.Stub() {
		@Override
		public IBinder getServiceBinder() {
			return new ServiceBinderStub(networkManager);
		}

		@Override
		public boolean isVerified() {
			return SmsGuard.getInstance().isVerified();
		}

		@Override
		public boolean isMultiAccount() {
			return isVerified();
		}

		@Override
		public boolean isPrivateModeOpen() {
			return isVerified();
		}

		@Override
		public String getCoverPackageId() {
			// No emotion cover is downloaded by this service.
			return null;
		}

		@Override
		public String getValue(String key) {
			synchronized (entries) {
				return entries.get(key);
			}
		}

		@Override
		public void putValue(String key, String value) {
			synchronized (entries) {
				entries.put(key, value);
			}
		}

		@Override
		public void updateTaskState(String key, String param) {
			QidianTaskHelper.updateTaskState(getApplicationContext(), key, param);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		SmsStatUpdater.init(getApplicationContext());
		AppContext.setNotifier(getNotifier());
		AppContext.setMsgTransaction(new MsgTransactionManager(this, getNotifier()));
		SmsGuard.getInstance().register();
		networkManager = new NetworkManager(this);
		networkManager.addMessageListener(new YouniService$6(this));

		errorReceiver = new ErrorLogReceiver(this);
		IntentFilter errorFilter = new IntentFilter();
		errorFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		errorFilter.addAction("com.quararex.youni.storeErrorToFile");
		register(errorReceiver, errorFilter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.action_sms_bs_uploading");
		filter.addAction("com.quararex.youni.action_sms_bs_restoring");
		filter.addAction("com.quararex.youni.action_sms_bs_cancel");
		filter.addAction("com.quararex.youni.action_sms_bs_cancel_bg");
		filter.addAction("com.quararex.youni.action_sms_bs_init");
		filter.addAction("com.quararex.youni.action_sms_bs_update_auto_config");
		filter.addAction("com.quararex.youni.DOWNLOAD_EMOTION_THUMB");
		filter.addAction("com.quararex.youni.GET_EMOTION_LIST");
		filter.addAction("com.quararex.youni.DOWNLOAD_EMOTION");
		filter.addAction("com.quararex.youni.PAUSE_DOWNLOAD_EMOTION");
		filter.addAction("com.quararex.youni.CANCEL_DOWNLOAD_EMOTION");
		filter.addAction("com.quararex.youni.action_cancel_stranger_message_notification");
		emotionDownloader = new EmotionPackageDownloader(getNotifier());
		emotionDownloader.start();
		register(receiver, filter);
		messageReceiver = YouniMessageReceiver.register(getApplicationContext());
	}

	private void register(BroadcastReceiver r, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(r, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(r, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(errorReceiver);
		unregisterReceiver(receiver);
		emotionDownloader.interrupt();
		getApplicationContext().unregisterReceiver(messageReceiver);
		SmsGuard.getInstance().unregister();
		networkManager.unregisterReceiver();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (action == null) {
			// A plain start (boot, registration) connects once the account is known.
			String phone = AccountUtils.getSelfPhoneNumber();
			if (!TextUtils.isEmpty(phone)) {
				networkManager.createConnection(phone);
			}
			return;
		}
		if ("com.quararex.youni.SYNC_WEB_MESSAGE_ACTION".equals(action)) {
			WebSyncManager.startSyncFromBundle(this, intent.getExtras());
		} else if ("com.quararex.youni.ACTION_REQ_USER_INFO".equals(action)) {
			ContactManager.syncUserFromIntent(this, intent);
		} else if ("com.quararex.youni.ACTION_REQ_MULTI_USER_INFO".equals(action)) {
			ContactManager.handleRoomUsersRequest(this, intent);
		} else if ("action_update_favorite_contacts".equals(action)) {
			RecentContactsSync.saveFavoriteOrder(this, intent.getStringArrayExtra("phone_array"));
		} else if ("sound_player_stop".equals(action)) {
			SoundPlayer.stopSound();
		} else if ("sound_player_play".equals(action)) {
			SoundPlayer.playSound(this, intent.getIntExtra("duration", 0));
		} else if ("sound_player_play_chatting".equals(action)) {
			SoundPlayer.playChatTone(this);
		} else if ("sound_player_play_youni".equals(action)) {
			SoundPlayer.playBuiltin(this, intent.getIntExtra("which", 0));
		} else if ("action_archive_start".equals(action)) {
			ArchiveManager.startArchive(this);
		} else if ("action_archive_cancel".equals(action)) {
			ArchiveManager.interruptArchive();
		} else if ("action_archive_cancel_to_bg".equals(action)) {
			ArchiveManager.interruptArchiveBg();
		} else if ("action_archive_finished".equals(action)) {
			ArchiveManager.resetArchiveState();
		} else if ("action_schedule_archive".equals(action)) {
			// Sent before action_archive_finished resets the state, so the background run starts
			// after that intent is handled.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ArchiveManager.startArchiveWithMode(YouniService.this, true);
				}
			});
		} else if ("web_op_message".equals(action)) {
			MessageActionCommand.handleRequest(this, intent.getExtras(), networkManager, getNotifier());
		} else if ("com.quararex.youni.WEB_SEND_SMS_ACTION".equals(action)) {
			NetworkSender.showConfirmDialog(this, intent, networkManager);
		} else if ("com.quararex.youni.WEB_SEND_SMS_RESULT_ACTION".equals(action)) {
			NetworkSender.onSendResult(networkManager, intent);
		} else if ("com.quararex.youni.send_message".equals(action)) {
			MessageSender2.sendFromIntent(this, intent, networkManager);
		} else if ("com.quararex.youni.ACTION_SEND_REWARD_MESSAGE".equals(action)) {
			RewardHelper.handleRewardIntent(intent, networkManager);
		} else if ("com.youni.muc.MUC_GET_ROOM_INFO".equals(action)) {
			// A room the web sync met and the cache lacks (or holds disabled) is fetched again.
			networkManager.unmuteRoom(intent.getStringExtra("room_jid"));
		} else if ("action_wine_sync_publish".equals(action)) {
			PublishManager.getInstance().uploadPendingPublish();
		} else if ("com.quararex.youni.HANDLE_SMS_ACTION".equals(action)) {
			// The send stats are counted once the SMS traffic has settled for five seconds.
			synchronized (this) {
				syncSmsCount = Integer.valueOf(syncSmsCount.intValue() + 1);
			}
			synchronized (this) {
				syncMmsSmsCount = Integer.valueOf(syncMmsSmsCount.intValue() + 1);
			}
			handler.postDelayed(new SmsStatsCountdown(this), 5000);
			handler.postDelayed(new MmsSmsSyncCountdown(this), 5000);
		}
	}

	/**
	 * Backs up every SMS of the phone to the server. Type 2 is the automatic backup, type 1 a
	 * backup that reports by notification, any other type reports by broadcast (BackupResultListener).
	 */
	private void startBackup(int type) {
		if (!"0".equals(AppContext.getPreference("key_sms_bs_status", "0"))) {
			sendBroadcast(new Intent("com.quararex.youni.action_sms_bs_busy"));
			return;
		}
		String phone = AccountUtils.getSelfPhoneNumber();
		BackupManager manager = new BackupManager(phone);
		Cursor c = getContentResolver().query(Uri.parse("content://sms"), new String[] {
				"type", "address", "body", "date", "subject", "status", "service_center", "protocol"
		}, null, null, "date ASC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					manager.addMessage(c.getInt(0) == 2 ? 0 : 1, 0, 0, c.getString(1), c.getString(2), null, c.getLong(3),
							c.getString(4), c.getInt(5), c.getString(6), c.getString(7), null, null);
				}
			} finally {
				c.close();
			}
		}
		int count = manager.getMessages().size();
		AppContext.putPreference("key_sms_bs_status", "1");
		updateBackupState(this, manager);
		try {
			manager.uploadBackup(this, String.valueOf(System.currentTimeMillis()),
					new BackupResultListener(this, System.currentTimeMillis(), type, count));
		} catch (Exception e) {
			e.printStackTrace();
			updateBackupState(this, null);
			AppContext.putPreference("key_sms_bs_status", "0");
			Intent intent = new Intent("com.quararex.youni.action_sms_bs_fail");
			intent.putExtra("fail_msg", e.getMessage());
			sendBroadcast(intent);
		}
	}

	/** Restores the backed up SMS of the given numbers, all of them when the list is empty. */
	private void startRestore(ArrayList<String> numbers) {
		if (!"0".equals(AppContext.getPreference("key_sms_bs_status", "0"))) {
			sendBroadcast(new Intent("com.quararex.youni.action_sms_bs_busy"));
			return;
		}
		BackupManager manager = new BackupManager(AccountUtils.getSelfPhoneNumber());
		AppContext.putPreference("key_sms_bs_status", "2");
		updateBackupState(this, manager);
		LinkedList<String> list = new LinkedList<String>();
		if (numbers != null) {
			list.addAll(numbers);
		}
		try {
			manager.restoreBackup(this, list, "0", 0, 0, 0, true, new RestoreResultListener(this, manager));
		} catch (Exception e) {
			e.printStackTrace();
			updateBackupState(this, null);
			AppContext.putPreference("key_sms_bs_status", "0");
			Intent intent = new Intent("com.quararex.youni.action_sms_bs_fail");
			intent.putExtra("fail_msg", e.getMessage());
			sendBroadcast(intent);
		}
	}

	/**
	 * Fetches the emotion shop's package list into the list file the shop reads (EmotionCache's
	 * emotionList.cfg), then tells the shop to read it (INIT_EMOTION_LIST), fetched or not.
	 */
	private void fetchEmotionList() {
		String account = ApiRequests.getAccountParams();
		String phone = AccountUtils.getSelfPhoneNumber();
		if (account != null && !TextUtils.isEmpty(phone)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("phone", phone);
			params.put("v", "1.0.0");
			String list = HttpUtils.postForm(this, "http://emotion.example/emo/list?" + account, params);
			try {
				if (list != null) {
					// only a list the shop can read is kept
					new JSONObject(list);
					EmotionCache.createDirs();
					FileOutputStream out = new FileOutputStream(EmotionCache.emotionListFile);
					out.write(list.getBytes("utf-8"));
					out.close();
					EmotionCache.checkForUpdate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(new Intent("com.quararex.youni.INIT_EMOTION_LIST"));
	}

	/** Sets the running backup or restore; null when it ended. */
	static void updateBackupState(YouniService service, BackupManager manager) {
		service.backupManager = manager;
		if (manager != null) {
			service.backupCancelState = 0;
		}
	}

	final boolean isBackupCancelled() {
		return backupCancelState == 1;
	}

	final boolean isBackupCancelledToBackground() {
		return backupCancelState == 2;
	}

	/** Writes restored messages into the phone's SMS store. */
	static void appendBackupMessages(YouniService service, LinkedList<BackupMessage> messages) {
		Uri uri = Uri.parse("content://sms");
		for (BackupMessage message : messages) {
			ContentValues values = new ContentValues();
			values.put("address", message.getContacts().isEmpty() ? null : message.getContacts().get(0));
			values.put("body", message.getBody());
			values.put("date", message.getTimestamp());
			values.put("type", Integer.valueOf(message.getType() == 0 ? 2 : 1));
			values.put("subject", message.getSubject());
			values.put("status", Integer.valueOf(message.getStatus()));
			values.put("service_center", message.getServiceCenter());
			values.put("read", Integer.valueOf(1));
			service.getContentResolver().insert(uri, values);
		}
	}

	/** Stops the guard's watch on the foreground app. */
	static void stopAppMonitor(YouniService service, Context context) {
		context.sendBroadcast(new Intent(SmsGuard.ACTION_STOP_MONITOR));
	}

	static synchronized MessageNotifier getNotifier() {
		if (notifier == null) {
			notifier = new MessageNotifier();
		}
		return notifier;
	}

	/** Counts the message as unread in its thread. */
	public static void addUnreadMessage(String threadId, String messageId) {
		synchronized (unreadMessages) {
			HashSet<String> ids = unreadMessages.get(threadId);
			if (ids == null) {
				ids = new HashSet<String>();
				unreadMessages.put(threadId, ids);
			}
			ids.add(messageId);
		}
	}

	/** Number of unread messages counted in the thread, 0 when none. */
	public static int getThreadStatus(String threadId) {
		synchronized (unreadMessages) {
			HashSet<String> ids = unreadMessages.get(threadId);
			return ids == null ? 0 : ids.size();
		}
	}

	/** Forgets the unread messages of the given threads and takes down their notifications. */
	public static void removeUnreadThreads(ArrayList<String> threadIds) {
		synchronized (unreadMessages) {
			for (String threadId : threadIds) {
				unreadMessages.remove(threadId);
			}
		}
		for (String threadId : threadIds) {
			try {
				getNotifier().removeTag(threadId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Forgets the unread messages of every thread but the given ones. */
	public static void clearUnreadExcept(ArrayList<String> threadIds) {
		synchronized (unreadMessages) {
			for (Iterator<String> it = unreadMessages.keySet().iterator(); it.hasNext();) {
				String threadId = it.next();
				if (threadIds == null || !threadIds.contains(threadId)) {
					it.remove();
				}
			}
		}
	}

	/** Alerts the user of a group chat message. */
	public static void notifyUser(long threadId, boolean isReward) {
		try {
			getNotifier().throttleSync(threadId, true, false, isReward);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Shows a received message in the status bar; flags 1 marks a reward message. */
	public static void showNotification(String threadId, String body, String address, String protocol,
			long messageId, long date, String roomId, int flags) {
		try {
			getNotifier().postNotification(threadId, body, address, protocol, messageId, date, roomId, flags);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads saved error logs once a network connects, and stores errors sent by broadcast.
	 */
	static final class ErrorLogReceiver extends BroadcastReceiver {
		final YouniService service;

		ErrorLogReceiver(YouniService service) {
			super();
			this.service = service;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				NetworkInfo activeNetworkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
					ErrorLogManager.getInstance().uploadSavedErrors();
				}
			} else if (action.equals("com.quararex.youni.storeErrorToFile")) {
				// Assumes the intent carries extras; an empty or missing "err" is ignored.
				String error = intent.getExtras().getString("err");
				if (!TextUtils.isEmpty(error)) {
					ErrorLogManager.getInstance().reportError(error);
				}
			}
		}
	}

	/**
	 * Drops one pending SMS sync. When the count reaches 0, it stops the app monitor and syncs the
	 * send stats.
	 */
	static final class SmsStatsCountdown implements Runnable {
		final YouniService service;

		SmsStatsCountdown(YouniService service) {
			this.service = service;
		}

		@Override
		public final void run() {
			synchronized (service) {
				service.syncSmsCount = Integer.valueOf(service.syncSmsCount.intValue() - 1);
				if (service.syncSmsCount.intValue() <= 0) {
					// The count is clamped at 0 so that extra calls never leave it negative.
					service.syncSmsCount = Integer.valueOf(0);
					YouniService.stopAppMonitor(service, service.getApplicationContext());
					SmsStatUpdater.getInstance().syncSendStats();
				}
			}
		}
	}

	/**
	 * Drops one pending MMS/SMS sync. The last step runs only when none remain.
	 */
	static final class MmsSmsSyncCountdown implements Runnable {
		final YouniService service;

		MmsSmsSyncCountdown(YouniService service) {
			this.service = service;
		}

		@Override
		public final void run() {
			synchronized (service) {
				service.syncMmsSmsCount = Integer.valueOf(service.syncMmsSmsCount.intValue() - 1);
				if (service.syncMmsSmsCount.intValue() <= 0) {
					service.syncMmsSmsCount = Integer.valueOf(0);
					// Both arrays have two slots, so the SMS mode is assumed to be at most 2.
					long[] smsSendStatLastId = new long[]{0, 0};
					String[] PREF_SEND_STAT_LAST_ID = new String[]{"send_youni_stat_last_id", "send_stat_last_id"};
					int smsMode = SmsHelper.getSmsMode();
					for (int i = 0; i < smsMode; i++) {
						smsSendStatLastId[i] = SmsStatUpdater.getInstance().getLastSmsId(service.getContentResolver());
						// Whichever index triggers the check, the value is always written to
						// "send_stat_last_id".
						if (Long.parseLong(AppContext.getPreference(PREF_SEND_STAT_LAST_ID[i], "0")) > smsSendStatLastId[i]) {
							AppContext.putPreference("send_stat_last_id", String.valueOf(smsSendStatLastId[i]));
						}
					}
					try {
						// The remote service may be unset, and notifying it is skipped in that case.
						if (service.remoteService != null) {
							service.remoteService.notifyChanged();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Result listener for a backup run; the time, type and message count are captured when the run
	 * starts and used once the result arrives.
	 */
	static final class BackupResultListener implements ResultListener {
		final YouniService service;
		private final long time;
		private final int backupType;
		private final int backupCount;

		BackupResultListener(YouniService service, long j, int i, int i2) {
			this.service = service;
			this.time = j;
			this.backupType = i;
			this.backupCount = i2;
		}

		@Override
		public final void onResult(int errorCode, Object obj) {
			int i;
			String temp;
			// Backup state is cleared first, so it is reset whatever the error code turns out to be.
			com.quararex.youni.services.YouniService.updateBackupState(service, null);
			try {
				if (errorCode == 0) {
					service.autoBackupPending = false;
					// The last backup time is stored only on success, and the stored server info is
					// blanked at the same point.
					AppContext.putPreference("key_sms_bs_last_backup_time", String.valueOf(this.time));
					AppContext.putPreference("key_sms_bs_last_backup_info_in_server", "");
					i = this.backupType;
					int i2 = this.backupCount;
					// Type 2 raises a notification at most once per 24 hours (86400000 ms), type 1
					// notifies on every success, and any other type sends a broadcast instead.
					if (i == 2) {
						long lastNotifyTime = Long.parseLong(AppContext.getPreference("key_sms_bs_last_notify_time", "0"));
						// notify at most once every 24 hours
						if (this.time - lastNotifyTime > 86400000) {
							Intent intent = new Intent(AppContext.getInstance(), BackupActivity.class);
							intent.putExtra("tab_index", 1);
							temp = service.getString(R.string.sms_bs_backup_success_notify_msg, new Object[]{Integer.valueOf(i2)});
							NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent);
							// The throttle clock moves only when a notification is actually shown.
							AppContext.putPreference("key_sms_bs_last_notify_time", String.valueOf(this.time));
						}
					} else if (i == 1) {
						Intent intent2 = new Intent(AppContext.getInstance(), BackupActivity.class);
						intent2.putExtra("tab_index", 1);
						temp = service.getString(R.string.sms_bs_backup_success_notify_msg, new Object[]{Integer.valueOf(i2)});
						NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent2);
					} else {
						Intent broadcastIntent = new Intent("com.quararex.youni.action_sms_bs_backing_up_done");
						broadcastIntent.putExtra("count", i2);
						service.sendBroadcast(broadcastIntent);
					}
				} else if (errorCode != -2) {
					// -2 is passed over silently, any other code is reported as a failure
					throw new Exception("" + errorCode);
				}
			} catch (Exception ex) {
				Intent intent;
				ex.printStackTrace();
				intent = new Intent("com.quararex.youni.action_sms_bs_fail");
				intent.putExtra("fail_msg", ex.getMessage());
				service.sendBroadcast(intent);
			} finally {
				// The status is reset to 0 in the finally block, so it happens on success, on failure
				// and on -2.
				AppContext.putPreference("key_sms_bs_status", String.valueOf(0));
			}
		}

		@Override
		public final void onProgress(int total, int current) {
			Intent intent = new Intent("com.quararex.youni.action_sms_bs_progress");
			intent.putExtra("count", current);
			intent.putExtra("total", total);
			service.sendBroadcast(intent);
		}
	}

	/**
	 * Result listener for a restore run. The result is handled on a new thread, so appending messages
	 * does not block the caller.
	 */
	static final class RestoreResultListener implements ResultListener {
		final YouniService service;
		private final BackupManager backupManager;

		RestoreResultListener(YouniService service, BackupManager backupManager) {
			this.service = service;
			this.backupManager = backupManager;
		}

		@Override
		public final void onResult(final int errorCode, final Object result) {
			new Thread() {
				@Override
				public final void run() {
					Intent intent;
					com.quararex.youni.services.YouniService.updateBackupState(service, null);
					try {
						if (errorCode == 0) {
							// On success the result must be a BackupStatus, or the cast throws and the
							// run is reported as a failure.
							BackupStatus status = (BackupStatus) result;
							LinkedList<BackupMessage> msgs = backupManager.getMessages();
							status.getProgress();
							// A null message list counts as 0, and nothing is appended.
							int count = msgs != null ? msgs.size() : 0;
							if (count > 0) {
								YouniService.appendBackupMessages(service, msgs);
							}
							// If the restore was cancelled, no notice is given at all. If it was sent
							// to the background, a notification is shown; otherwise a broadcast goes
							// out.
							if (!service.isBackupCancelled()) {
								if (service.isBackupCancelledToBackground()) {
									Intent intent2 = new Intent(AppContext.getInstance(), BackupActivity.class);
									intent2.putExtra("tab_index", 1);
									String temp = service.getString(R.string.sms_bs_restore_success, new Object[]{Integer.valueOf(count)});
									NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent2);
								} else {
									Intent broadcastIntent = new Intent("com.quararex.youni.action_sms_bs_restoring_done");
									broadcastIntent.putExtra("count", count);
									service.sendBroadcast(broadcastIntent);
								}
							}
						} else if (errorCode != -2) {
							throw new Exception("" + errorCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
						intent = new Intent("com.quararex.youni.action_sms_bs_fail");
						intent.putExtra("fail_msg", e.getMessage());
						service.sendBroadcast(intent);
					} finally {
						// The status is reset to 0 on every path, as it is for backup.
						AppContext.putPreference("key_sms_bs_status", String.valueOf(0));
					}
				}
			}.start();
		}

		@Override
		public final void onProgress(int total, int current) {
			Intent intent = new Intent("com.quararex.youni.action_sms_bs_progress");
			intent.putExtra("count", current);
			// Dividing by 0.5 doubles the total, so the reported count covers only half of the range,
			// e.g. total 50 is sent as 100.
			intent.putExtra("total", (int) (((double) total) / 0.5d));
			service.sendBroadcast(intent);
		}
	}

	/**
	 * Records the newest backup id held on the server.
	 */
	static final class LastBackupListener implements ResultListener {
		final YouniService service;

		LastBackupListener(YouniService service) {
			this.service = service;
		}

		@Override
		public final void onResult(int errorCode, Object obj) {
			LinkedList<Long> backupIds = (LinkedList) obj;
			// A null or empty list blanks the stored info.
			if (backupIds == null || backupIds.size() == 0) {
				AppContext.putPreference("key_sms_bs_last_backup_info_in_server", "");
				return;
			}
			long maxId = 0;
			for (int i = 0; i < backupIds.size(); i++) {
				long value = backupIds.get(i).longValue();
				if (value > maxId) {
					maxId = value;
				}
			}
			// The largest id is stored times 1000, e.g. 1700 becomes 1700000. The error code is not
			// checked.
			AppContext.putPreference("key_sms_bs_last_backup_info_in_server", String.valueOf(((long) 1000) * maxId));
		}

		@Override
		public final void onProgress(int i, int i2) {
		}
	}
}
