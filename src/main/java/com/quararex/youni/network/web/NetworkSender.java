/*
 * Takes a web-side send request and routes it through YouniService in stages. b() turns the
 * request into a MessageObject, serializes it to JSON and starts the service with
 * WEB_SEND_SMS_ACTION. showConfirmDialog reads that JSON back from an intent, stores a
 * single-recipient message directly, and asks for confirmation when there are several recipients.
 * Per-recipient results go out through sendResultBroadcast as WEB_SEND_SMS_RESULT_ACTION;
 * onSendResult reads the same extras, counts them on the matching session, and reports it
 * completed once every listed recipient has answered. findSession ties these static methods back
 * to the live instance by id, and lastSentFlag is a static cache shared by all sends.
 */
package com.quararex.youni.network.web;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.WindowManager;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.sdw.woa.dualsim.DualSimManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.jivesoftware.a.a.d;
import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.f.g;
import org.jivesoftware.smack.w;

/**
 * 短信发送任务
 */
public final class NetworkSender extends org.jivesoftware.a.a.d {
	
    /**
     * Cached copy of the had_send_flag preference in the form date|addr1,addr2, which is read on
     * first use and rewritten together with the preference.
     */
    private static String lastSentFlag = null;
	// 操作步骤:
	// 0 - 未执行操作
	// 1 - 已交给后台发送
	private int state = 0;
	
	// 已发送的短信数量
	private int sentCount = 0;
	
    // Context对象
    private Context context;
    // 账号JID
	private String accountJid;
	
	// 请求中短信内容
	private e webMessage;
	// 收件人列表
	private ArrayList<String> addresses;
	
	public NetworkSender(Context context, String accountId) {
		this.context = context;
		this.accountJid = accountId;
	}
	
	@Override
	public final void a(org.jivesoftware.a.c.a_2 req) {
		super.a(req);

		// 取短信内容和收件人列表
		webMessage = req.s();
		addresses = req.t();
	}

	@Override
	public final boolean a() {
		// 应该只处理一次
		return state == j(); 
	}
	
	@Override
	public final boolean a(String peerJid) {
		// 只接收指定账号的web端请求
		return (peerJid != null && g.a(peerJid).equals(accountJid) && g.c(peerJid).equals("web"));
	}
	
	@Override
	public final void b() throws w {
		// Only chat-type messages that have a recipient list are accepted; otherwise state stays 0
		// and nothing is queued.
		if ((g() != null) && (webMessage != null) && e.b_2.chat.equals(webMessage.b()) && (addresses != null)) {
			state = 1;
			
			XMessage xMsg = XMessage.fromEnvelope(webMessage, context);
			ArrayList<String> addresses = this.addresses;
			
			MessageObject message = new MessageObject();
			message.setBody(xMsg.getBody());
			message.setSubject(xMsg.getSubject());
			message.setDate(System.currentTimeMillis());
			message.setType("4");
			message.setMessageType("sms");
			// The value of h() travels as the youni id; showConfirmDialog copies it into
			// draftText, and the cancel button passes it to findSession to reach this session
			// again.
			message.setYouniId(h());
			message.setSimId(DualSimManager.getInstance(context).getDefaultSim());
			
			// 构建彩信等信息
			AttachmentRecord attachment = xMsg.toAttachment();
			if (attachment != null) {
				message.setAttachment(attachment);

				MessageObject ownerMessage = message;
				
				// 构建 message body 和 附件file Uri 信息
				AttachmentHelper.updateAttachmentMessage(context, ownerMessage, null);
			}
			
			// 设置收信地址
			if (addresses.size() == 1) {
				// A single recipient goes in the address field and several go in group addresses;
				// showConfirmDialog uses this split to choose between storing directly and showing
				// the dialog.
				message.setAddress(addresses.get(0));
			} else {
				message.setGroupAddresses(addresses.toArray(new String[0]));
			}
			
			// 交给YouniService处理
			String json = message.toJson();
			Intent intent = new Intent(context, YouniService.class);
			intent.setAction("com.quararex.youni.WEB_SEND_SMS_ACTION");
			intent.putExtra("is_async", true);
			intent.putExtra("youni", json);
			context.startService(intent);
		}
	}
	
	@Override
	public final void a(org.jivesoftware.a.a_2 req) throws w {
	}

	@Override
	public final void b(org.jivesoftware.a.a_2 req) throws w {
	}

	@Override
	public final void c() throws w {
	}

	@Override
	public final void d() throws w {
	}
	
	/**
	 * 显示短信发送确认对话框
	 * @param context Context对象
	 * @param intent 命令参数
	 * @param manager 网络连接对象
	 */
	public static void showConfirmDialog(final Context context, final Intent intent,
											final NetworkManager manager) {
		String json = intent.getStringExtra("youni");
		if (null == json) {
			return;
		}
		
		final MessageObject message = new MessageObject();
		message.fromJson(json);
		// draftText carries the youni id onto every per-recipient copy and serves as the lookup
		// key for the cancel button.
		message.draftText = message.getYouniId();

		if (message.getGroupAddresses() != null) {
			final String[] addresses = message.getGroupAddresses();

			// 可能需要显示contacts
			ContactFinder.ContactInfo2 contact1 = ContactFinder.findContact(addresses[0]);
			ContactFinder.ContactInfo2 contact2 = ContactFinder.findContact(addresses[1]);
			String name1 = contact1 == null ? addresses[0] : contact1.displayName;
			String name2 = contact2 == null ? addresses[1] : contact2.displayName;
			
			String moreName = "";
			if (addresses.length > 2) {
				moreName = context.getString(R.string.webyouni_send_sms_dialog_message_sub, addresses.length);
			}

			
			String content1 = name1 + "" + name2;
			String content = context.getString(R.string.webyouni_send_sms_dialog_message, content1, moreName);
			
			YNAlertDialog dialog = new YNAlertDialog.Builder(context).setMessage(
					R.string.confirm).setTitle(
					content).setPositiveButton(
					R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int whichButton) {
							// One thread id is resolved for the whole recipient set, then one
							// message per address is built with it. Each message goes through
							// assignThreadId, sendIfNotDuplicate and storeMessage in that order,
							// so any suffix set in mediaUrl is already present when the message is
							// stored.
							int count = addresses.length;
							HashSet<String> receivers = new HashSet<String>();
							for (String addr : addresses) {
								receivers.add(addr);
							}
							// 设置已读
							message.setRead(true);
							long threadId = Telephony.Threads.getOrCreateThreadId(context,receivers);
							for (int index = 0; index < count; ++index) {
								MessageObject newMsg = new MessageObject();
								newMsg.setBody(message.getBody());
								newMsg.setSubject(message.getSubject());
								newMsg.setAddress(addresses[index]);
								
								newMsg.setThreadId(threadId);
								
								newMsg.setType(message.getType());
								newMsg.draftText = message.draftText;

								newMsg.setDate(System.currentTimeMillis());
								newMsg.setMessageType(message.getMessageType());
								newMsg.setSimId(message.getSimId());
								
								newMsg.setAttachment(message.getAttachment());
								
								MessageSender.getInstance().assignThreadId(newMsg);
								sendIfNotDuplicate(context,newMsg);
								MessageSender.getInstance().storeMessage(newMsg);
							}
							
							EventLogger.logEvent(context, "", null);
						}
					}).setNegativeButton(
					R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialog,
								int whichButton) {
							// Cancelling marks the session's packet canceled and sends it; if the
							// session is gone or the connection is down, findSession returns null
							// and only the event is logged.
							NetworkSender sender = findSession(manager, message.draftText);
							if (sender != null) {
								org.jivesoftware.a.c.a_2 packet = sender.g();
								packet.a(org.jivesoftware.a.a.a_2.c.canceled);
								manager.sendPacket(packet);
							}
							
							EventLogger.logEvent(context, "", null);
							
							dialog.dismiss();
						}
					}).create();
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		} else if (message.getAddress() != null) {
			MessageSender.getInstance().assignThreadId(message);
			sendIfNotDuplicate(context, message);
			MessageSender.getInstance().storeMessage(message);
		}
	}

	// 当天首次向非友你用户发送时，在不增加短信条数的前提下给短信体附加后缀
	private static void sendIfNotDuplicate(Context context, MessageObject newMsg) {
		// Messages with an attachment never get the suffix and never update the flag.
		if(newMsg.getAttachment() != null){
			return;
		}
		if(lastSentFlag == null){
			lastSentFlag = ActivityStack.getServicesPreferences(context).getString("had_send_flag", "");			
		}
		// The flag resets on a new day. With a stored flag for an earlier date, newFlag becomes
		// today's key plus this address. On the same date, an address already in the list leaves
		// newFlag empty, which skips everything below.
		String key = TimeFormatter.formatDate(System.currentTimeMillis());
		String newFlag = "";
		String[] sentAdressed = lastSentFlag.split("\\|");
		if(sentAdressed.length == 2){
			if (key.equals(sentAdressed[0])) {
				if (!sentAdressed[1].contains(newMsg.getAddress() + ",")) {
					newFlag = lastSentFlag + newMsg.getAddress() + ",";
				}
			} else {
				newFlag = key + "|" + newMsg.getAddress() + ",";
			}
		}else{
			newFlag = key + "|" + newMsg.getAddress() + ",";
		}
		
		// A contact of type 1 or 2 matching this number ends the method without changing the body
		// or the flag, so the number is checked again on the next send.
		if(!"".equals(newFlag)){
			// 如果是友你用户则不修改短信体
			Cursor c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, 
					new String[]{"contact_id"},
					"(contact_type=1 or contact_type=2) and PHONE_NUMBERS_EQUAL(phone_number,?)", 
					new String[]{newMsg.getAddress()}, null);
			if(c != null){
				try {
					boolean hasNext = c.moveToFirst();
					if(hasNext){
						return;
					}
				} finally {
					if(c != null){
						c.close();
					}
				}
			}
			
			String content = newMsg.getBody();
			// Segments are counted at 70 characters. A 50-character body plus a 15-character
			// suffix stays at 1 segment and is accepted; a 60-character body would grow to 75
			// characters and 2 segments, so the suffix is dropped.
			int contentLen = (content.length() - 1) / 70 + 1;//原内容短信条数
			String suffix = context.getString(R.string.webyouni_send_sms_suffix);
			content += suffix;
			int newContentLen = (content.length() - 1) / 70 + 1;//修改内容后的短信条数
			if(newContentLen > contentLen){
				return;
			}else{
				// 修改后的内容存入mediaUrl
				newMsg.mediaUrl = content;
				SharedPreferences spEditor = ActivityStack.getServicesPreferences(context);
				Editor edit = spEditor.edit();
				// The suffixed text goes only into mediaUrl, and the flag is saved only when the
				// suffix is kept, so a recipient skipped for length is tried again on a later
				// send.
				edit.putString("had_send_flag", newFlag).commit();
				lastSentFlag = newFlag;
			}
		} 
	}
	
	/**
	 * 广播发送短信处理结果
	 * @param context Context对象
	 * @param sessionId 任务id
	 * @param address 收件人
	 * @param successful 是否发送成功
	 */
	public static void sendResultBroadcast(Context context, String sessionId,
										String address, boolean successful) {
		Intent intent = new Intent(context, YouniService.class);
		intent.setAction("com.quararex.youni.WEB_SEND_SMS_RESULT_ACTION");
		intent.putExtra("address", address);
		intent.putExtra("web_send_sms_id", sessionId);
		intent.putExtra("is_success", successful);
		intent.putExtra("is_async", true);
		context.startService(intent);
	}

	/**
	 * 发送处理结果
	 * @param manager 网络连接对象
	 * @param intent 命令参数
	 */
	public static void onSendResult(final NetworkManager manager, final Intent intent) {
		String sessionId = intent.getStringExtra("web_send_sms_id");
		NetworkSender sender = findSession(manager, sessionId);
		if (sender == null) {
			return;
		}

		String address = intent.getStringExtra("address");
		// Results for addresses outside the session's list are ignored; a missing is_success extra
		// counts as success.
		if (sender.addresses.contains(address)) {
			// Every result for a listed address counts, failed or not, so with three recipients
			// the third result sends the completed packet; a repeated result for the same address
			// counts again.
			sender.sentCount++;
			
			if (!intent.getBooleanExtra("is_success", true)) {
				// reject
				sender.g().k(address);
			}
			
			boolean isFinished = (sender.sentCount == sender.addresses.size());
			if (isFinished) {
				org.jivesoftware.a.c.a_2 packet = sender.g();
				packet.a(org.jivesoftware.a.a.a_2.c.completed);
				manager.sendPacket(packet);
			}
		}
	}
	
	/**
	 * 查询短信发送任务
	 * @param manager 网络连接对象
	 * @param sessionId 任务id
	 * @return 短信发送任务
	 */
	public static NetworkSender findSession(NetworkManager manager, String sessionId) {
		// Returns null when manager is null or disconnected, or when the id is unknown or belongs
		// to another command type.
		NetworkSender sender = null;
		if (null != manager) {
			if (manager.isConnected()) {
				org.jivesoftware.a.a.b_2 commandManager = manager.getCommandManager();
				if (null != commandManager) {
					d command = commandManager.a(sessionId);
					if ((null != command) && (command instanceof NetworkSender)) {
						sender = (NetworkSender) command;
					}
				}
			}
		}
		return sender;
	}
}
