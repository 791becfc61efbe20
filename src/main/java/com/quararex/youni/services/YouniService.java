package com.quararex.youni.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quararex.qp.modules.reward.RewardHelper;
import com.quararex.youni.AppContext;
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
import com.quararex.youni.modules.favcontact.RecentContactsSync;
import com.quararex.youni.modules.h.SmsStatUpdater;
import com.quararex.youni.modules.settings.SoundPlayer;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.ServiceBinderStub;
import com.quararex.youni.network.web.MessageActionCommand;
import com.quararex.youni.network.web.NetworkSender;
import com.quararex.youni.receiver.YouniMessageReceiver;
import com.quararex.youni.utils.AccountUtils;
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
 * tasks are the YouniService$N classes.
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
	/** SMS handled and not yet counted into the send stats ($4, $5). */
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
				BackupManager.fetchBackupTimes(YouniService.this, new YouniService$15(YouniService.this));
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

	private final YouniService2.Stub binder = new YouniService2.Stub() {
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
		public void removeEntry(String key, String value) {
			synchronized (entries) {
				entries.put(key, value);
			}
		}

		@Override
		public void putEntry(String key, String param) {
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

		errorReceiver = new YouniService$3(this);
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
			ArchiveManager.interruptArchive2();
		} else if ("action_archive_cancel_to_bg".equals(action)) {
			ArchiveManager.interruptArchiveBg2();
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
			handler.postDelayed(new YouniService$4(this), 5000);
			handler.postDelayed(new YouniService$5(this), 5000);
		}
	}

	/**
	 * Backs up every SMS of the phone to the server. Type 2 is the automatic backup, type 1 a
	 * backup that reports by notification, any other type reports by broadcast ($13).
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
					new YouniService$13(this, System.currentTimeMillis(), type, count));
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
			manager.restoreBackup(this, list, "0", 0, 0, 0, true, new YouniService$14(this, manager));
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
}
