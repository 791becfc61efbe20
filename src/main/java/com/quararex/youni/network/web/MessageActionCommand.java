/*
 * Handles web-side requests to delete messages or clear them from the unread list, in two stages.
 * b() collects the message ids from the request, puts them with the op name and the value of h()
 * into an Intent for YouniService under action web_op_message, and sets state to 1. The static
 * handleRequest takes such extras, finds the same command again through the command manager, and
 * queries each provider for matching rows grouped by thread. It then rewrites the stored unread
 * info, deletes the rows for a delete op, and reports the session completed. A read op changes no
 * provider row here, only the unread info, notifications and dialogs.
 */
package com.quararex.youni.network.web;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.UnreadcountProvider;
import com.quararex.youni.services.MessageNotifier;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.sms.util.SmsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.a.a.d;
import org.jivesoftware.smack.c.e;
import org.jivesoftware.smack.f.g;
import org.jivesoftware.smack.w;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信操作(标记已读/删除)
 */
public final class MessageActionCommand extends org.jivesoftware.a.a.d {
	/**
	 * These two names are the only op names handleRequest accepts; any other opName makes it
	 * return without reporting.
	 */
	private static final String DELETE_ACTION = "delete-message";
	private static final String READ_ACTION = "read-message";

	// 操作步骤:
	// 0 - 未执行操作
	// 1 - 已交给后台处理
	private int state = 0;
	
    // Context对象
    private Context context;
    // 账号JID
	private String accountJid;
	
	// 请求中的消息id
	private List<e> items;
	// 消息操作名称(删除/标记已读)
	private String opName;
	
	public MessageActionCommand(Context context, String accountId, String opName) {
		this.context = context;
		this.accountJid = accountId;
		this.opName = opName;
	}
	
	@Override
	public final void a(org.jivesoftware.a.c.a_2 req) {
		super.a(req);

		items = req.v();
	}

	@Override
	public final boolean a() {
		// 应该只处理一次，但可能要在后台处理操作消息
		return state == j(); 
	}
	
	@Override
	public final boolean a(String peerJid) {
		// 只接收指定账号的web端请求
		return (peerJid != null && g.a(peerJid).equals(accountJid) && g.c(peerJid).equals("web"));
	}
	
	@Override
	public final void b() throws w {
		if ((items != null) && (items.size() != 0)) {
			final boolean isRead = READ_ACTION.equals(opName);
			
			int size = items.size();
			ArrayList<String> mids = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				e item = items.get(i);
				// 删除时处理全部消息；标记已读时只处理与本账号匹配的消息
				if (!isRead || g.a(item.h()).equals(accountJid)) {
					mids.add(item.g());
				}
			}
			// When no id passes the filter, no service call is made and state stays 0.
			if (mids.size() != 0) {
				state = 1;
				
				Bundle extras = new Bundle();
				extras.putStringArrayList("mids", mids);
				extras.putString("op_name", opName);
				// handleRequest passes this value to commandManager.a to find this command again;
				// a missing or unknown value makes the request drop silently.
				extras.putString("session_id", h());
				Intent intent = new Intent(context, YouniService.class);
				intent.putExtras(extras);
				intent.putExtra("is_async", true);
				intent.setAction("web_op_message");
				context.startService(intent);
			}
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
	 * 完成操作消息处理
	 * @param manager 网络连接对象
	 */
	private void reportCompleted(NetworkManager manager) {
		// Sets the packet from g() to completed and sends it through manager; handleRequest calls
		// this on both the nothing-found path and the finished path.
		org.jivesoftware.a.c.a_2 packet = g();
		packet.a(org.jivesoftware.a.a.a_2.c.completed);
		manager.sendPacket(packet);
	}
	
	/**
	 * 处理删除/标记已读操作
	 * @param context Context对象
	 * @param extras 命令参数
	 * @param manager 网络连接对象
	 * @param notifier Notifier对象
	 */
	public static void handleRequest(Context context, Bundle extras,
										NetworkManager manager, MessageNotifier notifier) {
		// Each missing piece returns silently without reporting completion: extras, session id, a
		// live MessageActionCommand session, ids, or a known op name.
		if (null == extras) {
			return;
		}
		
		String sessionId = extras.getString("session_id");
		if (null == sessionId) {
			return;
		}

		MessageActionCommand command = null;
		org.jivesoftware.a.a.b_2 commandManager = manager.getCommandManager();
		if (null != commandManager) {
			d session = commandManager.a(sessionId);
			if ((null != session) && (session instanceof MessageActionCommand)) {
				command = (MessageActionCommand) session;
			}
		}
		if (null == command) {
			return;
		}
		
		ArrayList<String> mids = extras.getStringArrayList("mids");
		if ((null == mids) || (mids.size() == 0)) {
			return;
		}
						
		String opName = extras.getString("op_name");
		if ((null == opName) || (!READ_ACTION.equals(opName) && !DELETE_ACTION.equals(opName))) {
			return;
		}

		// 处理删除或标记已读
		final boolean isRead = READ_ACTION.equals(opName);
		
		// 组合查询
		StringBuffer ids = new StringBuffer();
		// Builds one placeholder per id, so three ids give the selection service_center in (?,?,?)
		// with the ids as its arguments.
		int size = mids.size();
		String[] selectionArgs = new String[size];
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				ids.append(',');
			}
			ids.append('?');
			selectionArgs[i] = String.valueOf(mids.get(i));
		}
		
		// 传入的是短信的service_center消息id
		String selection = "service_center in (" + ids + ")";
		// Index 0 is the app's own message table and index 1 the system SMS table, narrowed to the
		// inbox for a read op; the delete branch below tests i == 1 to pick the system thread URI,
		// so this order must hold.
		Uri[] query_uris = { Threads.YmsColumns.CONTENT_URI, 
				 Uri.parse(isRead?"content://sms/inbox":"content://sms/")
		};

		HashMap<Long, ArrayList<Long>>[] idstore = new HashMap[2];
		
		// 1. 读取指定消息
		boolean isEmpty = true;

		
    	int modeCount = SmsHelper.getMmsMode();
		for (int i = 0; i < modeCount; ++i) {
			Cursor cursor = context.getContentResolver().query(query_uris[i], new String[] { "", "thread_id" }, selection, selectionArgs, null);
			
			HashMap<Long, ArrayList<Long>> mlistStore = new HashMap<Long, ArrayList<Long>>();
			// The map is stored before the null check so the second loop always finds a map, empty
			// when the query returned no cursor.
			idstore[i] = mlistStore;
			
			if (null != cursor) {
				try {
					while (cursor.moveToNext()) {
						long id = cursor.getLong(0);
						long tid = cursor.getLong(1);
						ArrayList<Long> mids1 = mlistStore.get(tid);
						if (mids1 == null) {
							mids1 = new ArrayList<Long>();
							mlistStore.put(tid, mids1);
						}
						mids1.add(id);
						
						if (isEmpty) {
							isEmpty = false;
						}
					}
				} finally {
					cursor.close();
				}
			}
		}	
		
		// Nothing matched in any table, so the session is completed without touching the unread
		// info.
		if (isEmpty) {
			// 没有任何指定操作的消息，直接返回完成即可
			command.reportCompleted(manager);
			return;
		}
		

    	modeCount = SmsHelper.getMmsMode();
		for (int i = 0; i < modeCount; ++i) {
			// updateUnreadInfo runs for both ops, so deleted messages also leave the unread list
			// and lose their notifications.
			HashMap<Long, ArrayList<Long>> mlistStore = idstore[i];
			// 2. 处理最近短信未读消息提示，包括已读和删除操作
			// 2.1. AppContext.getPreference("unread_messages_info")
			updateUnreadInfo(context, mlistStore, notifier);
			if (!isRead) {
				// 3. 删除消息
				for (Map.Entry<Long, ArrayList<Long>> row : mlistStore.entrySet()) {
					// Thread Id
					long threadId = row.getKey();
					ArrayList<Long> mids1 = row.getValue();
					
					// 构建删除消息条件语句
					StringBuffer mids_sql = new StringBuffer();
					for (long msgId : mids1) {
						if (mids_sql.length() > 0) {
							mids_sql.append(',');
						}
						mids_sql.append(msgId);
					}
					
					String smsSelection = "" + mids_sql.toString() + ")";
					
					// System-table rows are deleted through their thread's URI; app-table rows are
					// deleted through the app's own content URI.
					if (i == 1) {
						Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
						context.getContentResolver().delete(uri, smsSelection, null);
					} else {						
						context.getContentResolver().delete(Threads.YmsColumns.CONTENT_URI, 
						    	smsSelection, null);
					}
				}
			}
		}
		
		// 4. 完成操作
		command.reportCompleted(manager);
	}
	
	/***
	 * 更新Unread的相关信息
	 * @param context
	 * @param msgStore
	 * @param notifier
	 */
	private static void updateUnreadInfo(Context context,
			HashMap<Long, ArrayList<Long>> msgStore,
			MessageNotifier notifier) {
		
		// The preference holds a JSON array of per-thread groups, each with a thread id, a count
		// and a comma-separated mids list; an empty preference returns before anything is
		// notified.
		String pref_value = AppContext.getPreference(
				"unread_messages_info", "");
		if (TextUtils.isEmpty(pref_value)) {
			return;
		}

		try {
			// threadId列表
			ArrayList<Long> threadIds = new ArrayList<Long>();
			// message id列表
			ArrayList<Long> msgIds = new ArrayList<Long>();

			// A new array is built instead of editing in place: groups for untouched threads are
			// copied unchanged, touched groups lose their processed ids, and a group left with no
			// ids is dropped.
			JSONArray unread_messages_info = new JSONArray(pref_value);
			JSONArray unread_messages_info_new = new JSONArray();
			for (int index = 0, size = unread_messages_info.length(); index < size; ++index) {
				JSONObject group = unread_messages_info.getJSONObject(index);
				if (group == null) {
					continue;
				}
				// Thread Id
				String tid_str = group.getString("");
				// A thread id that does not parse skips the group, so that group is also missing
				// from the rewritten array.
				long tid = 0;
				try {
					tid = Long.parseLong(tid_str);
				} catch (NumberFormatException e) {
					continue;
				}
				if (msgStore.containsKey(tid)) {
					threadIds.add(tid);

					// 如果处理的是这个threadId的消息
					ArrayList<Long> mids = msgStore.get(tid);

					// 去掉已处理的未读消息
					String[] unread_ids_str = TextUtils.split(
							group.getString("mids"), ",");
					for (int i = 0, ilen = unread_ids_str.length; i < ilen; ++i) {
						long msgId = 0;
						try {
							msgId = Long.parseLong(unread_ids_str[i]);
						} catch (NumberFormatException e) {
							continue;
						}
						
						// Matched ids are blanked rather than removed so the array keeps its
						// indexes during this loop; the rebuild below skips the blanks.
						if (mids.contains(msgId)) {
							unread_ids_str[i] = "";
							// 需要取消通知的消息id列表
							msgIds.add(msgId);
						}
					}
					
					// 更新unread信息
					StringBuffer unread_ids_arr = new StringBuffer();
					// Rejoins the remaining ids: for mids "5,7,9" with 7 processed, the array is
					// [5, "", 9], which gives "5,9" and count 2.
					boolean isFirst = true;
					int count = 0;
					for (int i = 0, ilen = unread_ids_str.length; i < ilen; ++i) {
						if (!"".equals(unread_ids_str[i])) {
							if (!isFirst) {
								unread_ids_arr.append(",");
							} else {
								isFirst = false;
							}
							unread_ids_arr.append(unread_ids_str[i]);
							++count;
						}
					}
					
					if (count > 0) {
						group.put("count", count);
						group.put("mids", unread_ids_arr.toString());
						
						// 更新unread messages
						unread_messages_info_new.put(group);
					}
				} else {
					// 未更新的unread messages
					unread_messages_info_new.put(group);
				}
			}
			
			String pref_value_new = unread_messages_info_new.toString();
			// Because the serialized strings are compared, nothing is saved, notified or cancelled
			// when no group changed.
			if (!pref_value.equals(pref_value_new)) {
				// 如果有修改才需要保存和通知
				AppContext.putPreference(
						"unread_messages_info", pref_value_new);
				
				// 通知修改过的threadId
				int size = threadIds.size();
				if (size > 0) {
					long[] ids = new long[threadIds.size()];
					for (int i = 0; i < size; ++i) {
						ids[i] = threadIds.get(i);
					}
					Conversation.notifyChanged(context, ids);
				}
				
				// 取消消息通知
				notifier.cancelMessageNotifications(msgIds);
				// 关闭消息提示框
				if (msgIds.size() > 0) {
					Intent intent = new Intent("web_op_message_dismiss_dialog");
					intent.putExtra("message_ids", msgIds);
					context.sendBroadcast(intent);
				}
			}
			
			// The unread-count URI is notified on every pass that gets this far, whether or not
			// anything changed; a JSON error skips it.
			context.getContentResolver().notifyChange(UnreadcountProvider.UNREAD_MESSAGES_URI, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
