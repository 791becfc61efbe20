package com.quararex.youni.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.quararex.qp.modules.reward.RewardHelper;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.data.ContextHolder;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.data.MessageSender2;
import com.quararex.youni.data.SendQueue;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.attachment.AttachmentInfo;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.upload.AttachmentDownloader;
import com.quararex.youni.attachment.builder.AttachmentDownloadManager;
import com.quararex.youni.network.web.NetworkSender;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.CallBlockHelper;
import com.quararex.youni.utils.DebugLog;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class YouniMessageReceiver extends BroadcastReceiver {

	private static String lastAction = null;
	private static SoftReference<YouniMessageReceiver> lastReceiverRef = null;
	private String source;

	public final void setSource(final String source) {
		this.source = source;
	}
	
	public static YouniMessageReceiver register(final Context applicationContext) {
		IntentFilter intentfilter1 = new IntentFilter();
		intentfilter1.addAction("com.quararex.youni.receiver.YOU_NI");
	    intentfilter1.addAction(Intent.ACTION_SCREEN_ON);
	    intentfilter1.addAction(Intent.ACTION_SCREEN_OFF);
	    intentfilter1.addAction("com.quararex.youni.receiver.SMS.RECEIPT");
	    intentfilter1.addAction("com.quararex.youni.receiver.SMS.DELIVERED");
		YouniMessageReceiver youniReceiver = new YouniMessageReceiver();
		youniReceiver.setSource("initRegisterReceiver");
		intentfilter1.setPriority(Integer.MAX_VALUE);
		// From API 33 a receiver of broadcasts other than the system's must say it is exported.
		int flags = Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_EXPORTED : 0;
		applicationContext.registerReceiver(youniReceiver, intentfilter1, null, null, flags);
		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.setPriority(Integer.MAX_VALUE);
		applicationContext.registerReceiver(youniReceiver, smsFilter,
				"android.permission.BROADCAST_SMS", null, flags);
		return youniReceiver;
	}

	private MessageSender messageDao;
	private ContextHolder notificationHelper;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (null == messageDao) {
			messageDao = MessageSender.getInstance();
		}
		if (notificationHelper == null) {
			notificationHelper = new ContextHolder(context);
		}

		final String dispatchAction = intent.getAction();
		if (TextUtils.isEmpty(dispatchAction)) {
			return;
		} 
		else if (Intent.ACTION_SCREEN_ON.equals(dispatchAction)) {
			screenOn = true;
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(dispatchAction)) {
			screenOn = false;
		}
		else {
			String curAction = intent.getAction();
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				curAction = curAction + "@" + extras.toString();
			}

			// 过滤掉来自不同receiver的相同的广播
			boolean actionReceived = false;
			if (null != lastAction && null != lastReceiverRef
					&& lastAction.equals(curAction) && lastReceiverRef.get() != null
					&& lastReceiverRef.get() != YouniMessageReceiver.this) {
				actionReceived = true;
			} else {
				lastAction = curAction;
				lastReceiverRef = new SoftReference<YouniMessageReceiver>(
						YouniMessageReceiver.this);
			}

			if (actionReceived) {
				if ("android.provider.Telephony.SMS_RECEIVED".equals(dispatchAction)) {
					abortBroadcast();
				}
				return;
			}

            abortSmsIfAddressed(intent);
            
			if(screenOn) {
				// While the screen is on, handle the broadcast on a worker thread
				new Thread() {
					@Override
					public final void run() {
						 dispatchIntent(context, intent);
					}
				}.start();
			} else {
				dispatchIntent(context, intent);
				if(Integer.parseInt(AppContext.getPreference("received_screen_wakeup", "1")) == 0) {
					PowerManager pm = (PowerManager)AppContext.getInstance().getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wk = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeLock");
					wk.acquire(10000);
				}
			}
		}
	}

	private void abortSmsIfAddressed(Intent intent) {
		String dispatchAction;
		String curAddr = null;
		dispatchAction = intent.getAction();
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(dispatchAction)) {
			return;
		}
		final Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		Object pduObjs[] = (Object[]) extras.get("pdus");
		if (pduObjs == null) {
			return;
		}
		SmsMessage msgs[] = new SmsMessage[pduObjs.length];
		try {
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pduObjs[i]);
			}
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (OutOfMemoryError e2) {
			return;
		}
		// Keep the last non-empty originating address
		for (SmsMessage msg : msgs) {
			String address;
			try {
				address = msg.getDisplayOriginatingAddress();
				if (TextUtils.isEmpty(address)) {
					address = curAddr;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				address = curAddr;
			}
			curAddr = address;
		}
		if (!TextUtils.isEmpty(curAddr)) {
			abortBroadcast();
		}
	}
	
	/**
	 * 每收到10条消息时触发
	 */
    public static int smsCounter = 0;
	public static boolean countSmsAndNotify(Context context) {
        if (++smsCounter >= 10) {
            smsCounter = 0;
            context.sendBroadcast(new Intent("com.quararex.youni.action_sms_acc_full"));
            return true;
        }
        return false;
    }

	private void dispatchIntent(Context context, Intent intent) {
		String dispatchAction;
		dispatchAction = intent.getAction();
		if ("android.provider.Telephony.SMS_RECEIVED".equals(dispatchAction)) {
			countSmsAndNotify(context);
			EventLogger.logEvent(context.getApplicationContext(), "youni_rec_sms", null);
			
			final Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			Iterator<String> itr = extras.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = "";
				try {
					Object o = extras.get(key);
					if (o instanceof Integer) {
						value = String.valueOf(o);
					} else {
						value = extras.getString(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String line = "intent has extra = " + key + ", " + value;
				DebugLog.recv();
			}
			
			final StringBuilder body = new StringBuilder();
			String curBody;
			StringBuilder curMsg;
			
			int simId = intent.getIntExtra("simId", -1);
			if (simId == -1) {
				simId = intent.getIntExtra("sub_id", -1);
			}
			if (simId == -1) {
				simId = intent.getIntExtra("subscription", -1);
			}
			if (simId == -1) {
				simId = intent.getIntExtra("si_id", -1);
			}
			if (simId == -1) {
				simId = intent.getIntExtra("phonetype", -1);
			}
			if (simId == -1) {
				simId = intent.getIntExtra("phoneIdKey", -1);
				if (simId == 1) {
					simId = 0;
				} else if (simId == 2) {
					simId = 1;
				}
			}
			if (simId == -1) {
				int phoneType = intent.getIntExtra("phone_type", 0);
				if (phoneType != 0) {
					if (DualSimManager.getInstance(context).getDualSimType() == 5) {
						if (phoneType == 1) {
							simId = 1;
						} else if (phoneType == 2) {
							simId = 0;
						}
					} else if (phoneType == 1) {
						simId = 0;
					} else if (phoneType == 5) {
						simId = 1;
					}
				}
			}
			if (DualSimManager.getInstance(context).getDualSimType() == 8
					|| DualSimManager.getInstance(context).getDualSimType() == 9) {
				String msgType = intent.getStringExtra("format");
				if (!TextUtils.isEmpty(msgType)) {
					if ("3gpp2".equals(msgType)) {
						simId = 0;
					} else if ("3gpp".equals(msgType)) {
						simId = 1;
					}
				}
			}
			
			Object pduObjs[] = (Object[]) extras.get("pdus");
			if (pduObjs == null) {
				return;
			}

			SmsMessage msgs[] = null;
			try {
				msgs = new SmsMessage[pduObjs.length];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pduObjs[i]);
				}
			} catch (OutOfMemoryError e2) {
				return;
			} catch (NullPointerException e1) {
				return;
			}
			String address = "";
			for (SmsMessage msg : msgs) {
				try {
					address = msg.getDisplayOriginatingAddress();
					if (TextUtils.isEmpty(address)) {
						address = "";
					}
					curBody = msg.getDisplayMessageBody();
					if (!TextUtils.isEmpty(curBody)) {
						body.append(curBody);
					}
				} catch (NullPointerException e) {
					address = "";
				}
			}
			curMsg = body;
			
			if ("".endsWith(address)) {
				return;
			} else {
				abortBroadcast();
				
				String specialNumbers = AppContext.getPreference("youni_special_number",
						"10600000000001,10600000000002,10600000000003");
				if(specialNumbers != null) {
					String str_nums[] = specialNumbers.split(",");
					for(String str_num : str_nums) {
						if(address.contains(str_num)) {
							address = "krobot_001";
							break;
						}
					}
				}

				String youniId = Long.toHexString(Double
						.doubleToLongBits(Math.random()));
				String sms_body = curMsg.toString();
				MessageObject messageObject = new MessageObject();
				messageObject.setAddress(address);
				messageObject.setBody(sms_body);
				messageObject.setDate(Long.valueOf(System.currentTimeMillis()));
				messageObject.setMessageType("sms");
				messageObject.setRead(false);
				messageObject.setPerson(null);
				messageObject.setYouniId(youniId);
				messageObject.setSimId(simId);
				messageObject.setType("1");

				String attachmentId = null;
				String attachmentMimeType = null;
				AttachmentInfo attachmentInfo = AttachmentHelper.parseAttachmentTag(messageObject.getBody());
				if (attachmentInfo != null) {
					attachmentId = attachmentInfo.shortUrl;
					attachmentMimeType = attachmentInfo.mimeType;
				}
				if(attachmentId != null) {
					if (messageObject.getAttachment() == null) {
						messageObject.setAttachment(new AttachmentRecord());
					}
					messageObject.getAttachment().setThumbnailShortUrl(attachmentId);
					messageObject.getAttachment().setBoxType(3);
					messageObject.getAttachment().setStatus(4);
					messageObject.getAttachment().setMimeType(attachmentMimeType);
				}
				handleMessage(context, messageObject, true);
			}
		} 
		else if ("com.quararex.youni.receiver.YOU_NI".equalsIgnoreCase(dispatchAction)) {
			countSmsAndNotify(context);
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				String msgString = extras.getString("youni");
				MessageObject messageObject = null;
				if ( msgString != null ) {
					messageObject = new MessageObject();
					messageObject.fromJson(msgString);
				}
				if (messageObject == null) {
					return;
				}
			
				// Report the sender as online
				if(messageObject.roomJid == null && "youni".equals(messageObject.getMessageType())) {
					Intent reset_intent = new Intent("com.quararex.youni.action.resetStatus");
					reset_intent.putExtra("is_online", true);
					reset_intent.putExtra("phone_number", messageObject.getAddress());
					context.sendBroadcast(reset_intent);
				}
				
				handleMessage(context, messageObject, false); 
			}
		}
		else if ("com.quararex.youni.receiver.SMS.RECEIPT".equalsIgnoreCase(dispatchAction)) {
			countSmsAndNotify(context);
			String id = "";
			String protocol = "sms";
			String address = "";
			final Bundle extras = intent.getExtras();
			Iterator<String> itr = extras.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = itr.next();
				if (key.startsWith("_id")) {
					id = extras.getString(key);
				} else if (key.startsWith("protocol")) {
					protocol = extras.getString(key);
				} else if ("address".equalsIgnoreCase(key)) {
					address = extras.getString(key);
				}
			}
			int resultCode = getResultCode();
			EventLogger.logEventWithParam(context.getApplicationContext(), "send_sms", "receiver receipt: resultCode = "+resultCode+", id = "+id);
			if(id != null && !id.equalsIgnoreCase("")) {
				MessageObject messageObject = new MessageObject();
				int status = 3;
				String webSmsId = extras.getString("web_send_sms_id");
				switch (resultCode) {
				case Activity.RESULT_OK:
					messageObject.setMessageId(Long.parseLong(id));
					messageObject.setType("2");
					messageObject.setMessageType(protocol);
					ActivityStack.throttle();
					SendQueue.getInstance().enqueue(messageObject);
					MessageSender2.updateStatus(context, id, status, false);
					if (webSmsId != null) {
						// Notify web end.
						NetworkSender.sendResultBroadcast(context, webSmsId, address, true);
					} else {
						Intent resend_intent = new Intent(context, YouniService.class);
						resend_intent.setAction("com.quararex.youni.HANDLE_SMS_ACTION");
						resend_intent.putExtra("is_async", true);
						resend_intent.putExtra("address", address);
						resend_intent.putExtra("id", id);
						resend_intent.putExtra("is_send", true);
						context.startService(resend_intent);
					}
					
					// Mark the message as delivered after a short delay
					final long messageId = new Long(id);
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run(){
							MessageObject messageObject = new MessageObject();
							messageObject.setType("2");
							messageObject.setStatus("0");
							messageObject.setMessageId(messageId);
							MessageSender.getInstance().updateByCondition(messageObject, "_id=" + messageId);
							MessageSender2.updateStatus(context, messageId+"", 4, false);
						}
					}, 2000);
					break;
				default:
					messageObject.setMessageId(Long.parseLong(id));
					messageObject.setType("5");
					messageObject.setMessageType(protocol);
					ActivityStack.throttle();
					SendQueue.getInstance().enqueue(messageObject);
					
					long count = ((AppContext)context.getApplicationContext()).getMsgTransactionClient().getTransactionId(Long.parseLong(id));
					if(count <= 0) {
						((AppContext)context.getApplicationContext()).getSettingsApi().removeItem(id);
					}
					EventLogger.logEventWithParam(context.getApplicationContext(), "send_sms_fail", "send_failed_"+address);
					MessageSender2.updateStatus(context, id, 5, false);
					if (webSmsId != null) {
						// Notify web end.
						NetworkSender.sendResultBroadcast(context, webSmsId, address, false);
					}
					break;
				}
			}
		}
		else if ("com.quararex.youni.receiver.SMS.DELIVERED".equalsIgnoreCase(dispatchAction)) {
			String id = "";
			String protocol = "sms";
			final Bundle extras = intent.getExtras();
			Iterator<String> itr = extras.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = itr.next();
				if (key.startsWith("_id")) {
					id = extras.getString(key);
				} else if (key.startsWith("protocol")) {
					protocol = extras.getString(key);
				}
			}
			
			if(id != null && !id.equalsIgnoreCase("")) {
				MessageObject messageObject = new MessageObject();
				int status = 4;
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					messageObject.setMessageId(Long.parseLong(id));
					messageObject.setType("2");
					messageObject.setMessageType(protocol);
					messageObject.setStatus("0");
					ActivityStack.throttle();
					SendQueue.getInstance().enqueue(messageObject);
					MessageSender2.updateStatus(context, id, status, false);
					break;
				default:
					break;
				}
			}
		}
	
	}

	private void handleMessage(Context context, MessageObject messageObject, boolean isSms)
	{
		if ( messageObject == null ) {
			return;
		}

		String messageId = null;
		if (messageObject.getMessageId() != 0) {
			messageId = Long.toString(messageObject.getMessageId());
			messageDao.updateByCondition(messageObject, "_id=" + messageId);
		} else {
			String body = messageObject.getBody();
			 String[] result = GroupRecipients.splitRecipientsFromBody(body);
		        if (result != null && result.length == 2) {
		            body = result[0];
		            String recipientsId = result[1];
		            GroupRecipients.cacheRecipientsAsync(context.getApplicationContext(), recipientsId, messageObject.recipients);
		        }
		        // filter for special message
				if (!TextUtils.isEmpty(body) && body.startsWith("youni名片")) {
					Map<?, ?> map = MiniPageContactHelper.parseCardText(body);
					String phoneNum = (String) map.get("电话");
					phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
					RoomManager.sendCardPhone(phoneNum);
				}
		        AttachmentHelper.updateAttachmentMessage(context, messageObject, body);
		
			if (messageObject.roomJid == null) {
				
				//if is blacklist number,don't save to db 
				if(isBlacklisted(context, messageObject.getAddress())) {
					messageDao.recordUnreadBlack(messageObject);
					removePreference(messageObject.getYouniId(), context);
					return;
				}

				//if only save contact number ,check contact number 
				CallBlockHelper cbh = new CallBlockHelper(context);
				ContactFinder.ContactInfo2 ci2 = ContactFinder.findContact(messageObject.getAddress());
				if ( ci2 == null || ci2.id < -1 || ci2.id == 0 ) {
					if (cbh.isBlocked( messageObject.getAddress())) {
						cbh.addToBlacklist(messageObject.getAddress());
						messageDao.recordUnreadBlack(messageObject);
						removePreference(messageObject.getYouniId(), context);
						AppContext.getInstance().getSettingsApi().setHidden(false,messageObject.getAddress() , 1);
						return;
					}
					
					String address = messageObject.getAddress();
					boolean blockAllPhone = false;
					if(AppContext.getPreference("block_all_phone", "1").equals("0")) {
						blockAllPhone = true;
					} else if(AppContext.getPreference("block_all_phone", "1").equals("1") && AppContext.getPreference("block_telephone", "0").equals("1")) {
						blockAllPhone = false;
					} else if(TextUtils.isEmpty(address) || !address.startsWith("0") || address.startsWith("00") || address.length() < 11 || address.length() > 12){
						blockAllPhone = false;
					} else {
						blockAllPhone = true;
					}
					
					if(blockAllPhone) {
						cbh.markBlocked(messageObject.getAddress());
						messageDao.recordUnreadBlack(messageObject);
						removePreference(messageObject.getYouniId(), context);
						AppContext.getInstance().getSettingsApi().setHidden(false,messageObject.getAddress() , 1);
						return;
					}
				}
			}

			messageObject.setRead(true);
	
			// Save to database.
			if (messageObject.getDate() == null) {
				messageObject.setDate(System.currentTimeMillis());
			}
			messageId = messageDao.syncInbox(messageObject);
			try {
				messageObject.setMessageId(Long.parseLong(messageId));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			((AppContext) context.getApplicationContext()).getSmsApi().putMessage(messageObject.getDate(), messageObject.getMessageType());
			removePreference(messageObject.getYouniId(),context);
		}

		MessageObject message = messageDao
				.loadCleanMessage(messageId);
		if (message != null) {
			
			//if web message ,record threadId and number
			if ("web".equals(messageObject.getResource())) {
				WebSyncManager.recordReceivedMessage(context, message.getAddress(), message.getThreadId());
			}
			
			boolean roomNotify = true;
			if(messageObject.roomJid != null){
				roomNotify = RoomCache.getInstance().isRoomNotify(messageObject.roomJid);
			}
			
			// 自动下载附件
			long threadId = message.getThreadId();
			messageObject.setThreadId(threadId);
			AttachmentRecord attachmentRecord = messageObject.getAttachment();
			if (attachmentRecord != null) {
				boolean needDownload = false;
				int downloadType = 0;
				String attachmentMimeType = attachmentRecord.getMimeType();
				if (AttachmentDownloadManager.getInstance().isAutoDownload()) {
					if ("image/jpeg".equals(attachmentMimeType)) {
						needDownload = true;
						downloadType = 0;
					} else if ("audio/amr".equals(attachmentMimeType)) {
						needDownload = true;
						downloadType = 1;
					} else if ("text/txt".equals(attachmentMimeType)) {
						needDownload = true;
						downloadType = 2;
					} else if (attachmentMimeType.startsWith("wine/")) {
						needDownload = true;
						downloadType = 7;
					}
				}

				if (needDownload && (messageObject.getMessageId() != 0)) {
					AttachmentDownloader.getInstance().enqueueServiceDownload(
							messageObject.getAttachment().getThumbnailShortUrl(), messageObject.getMessageId(), 
							downloadType, messageObject.getAddress(), true, messageObject.roomJid, threadId);
					roomNotify = false;
				}
			}
			boolean isRewardMsg = false;
			if(messageObject.messageExtensions != null) {
				isRewardMsg = RewardHelper.isRewardForLocalUser(messageObject);
			}
			if (ChatHelper.isGlobalThreadId(threadId)) {
				if (roomNotify) {// 群组rep信息通知
					YouniService.notifyUser(threadId, isRewardMsg);
				}
			} else {
				YouniService.addUnreadMessage(String.valueOf(threadId),messageId);
				if (roomNotify) {
					String contentText = isSms ? message.getBody() : message
							.getBody();
					// Drop the text between the first two NUL characters
					if (!TextUtils.isEmpty(contentText)) {
						int start = contentText.indexOf('\0');
						if (start >= 0) {
							int end = contentText.indexOf('\0', start + 1);
							if (end >= 0) {
								contentText = contentText.substring(0, start)
										+ contentText.substring(end + 1,
												contentText.length());
							}
						}
					}
					YouniService.showNotification("" + threadId, contentText,
							message.getAddress(), message.getMessageType(),
							message.getMessageId(), System.currentTimeMillis(),
							messageObject.roomJid,isRewardMsg?1:0);
					String contactsOnlyString = AppContext.getPreference("unread_alarm_for_contacts_only", String.valueOf(0));
					int contactsValue= 0;
					try {
						contactsValue = Integer.valueOf(contactsOnlyString);
					} catch (NumberFormatException e) {
						// keep the default
					}
					boolean isContactsMessage = false;
					if (messageObject.roomJid != null || contactsValue != 0) {
						isContactsMessage = true;//room message
					} else {
						new ContactFinder(context);

						ContactFinder.ContactInfo2 ci = ContactFinder.findContact(messageObject.getAddress());
						
						if ( ci == null || ci.id < -1 || ci.id == 0 ) {
							isContactsMessage = false;
						} else {
							isContactsMessage = true;
						}
					}
					
					if ( isContactsMessage ) {
						Intent intent = new Intent("com.quararex.youni.UPDATE_UNREAD_MESSAGE_ALARM");
						context.sendBroadcast(intent);
					}
				}
			}

			if(isSms == true){
				Intent intent = new Intent(context, YouniService.class);
				intent.setAction("com.quararex.youni.HANDLE_SMS_ACTION");
				intent.putExtra("is_async", true);
				intent.putExtra("address", messageObject.getAddress());
				intent.putExtra("body", messageObject.getBody());
				intent.putExtra("youni_id", messageObject.getYouniId());
				context.startService(intent);
			}
		}
	}

	private static void removePreference(String key,Context context){
		SharedPreferences.Editor et = context.getSharedPreferences("message", Context.MODE_PRIVATE).edit();
		et.remove(key);
		et.commit();
	}
	
	public static void callRemoteStart() {
		try {
			if (AppContext.getInstance().getService() != null) {
				AppContext.getInstance().getService().start();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void callRemoteStop() {
		try {
			if (AppContext.getInstance().getService() != null) {
				AppContext.getInstance().getService().stop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private static boolean isBlacklisted(Context context, String phone) {
		 
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(BlacklistContract.Blacklist.CONTENT_URI, new String[] {"blacker_name"}, "PHONE_NUMBERS_EQUAL(blacker_phone,?)", new String[] {phone}, null);
			return (cur != null ? cur.getCount() : 0) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return false;
	}

	public static boolean screenOn = true;
}
