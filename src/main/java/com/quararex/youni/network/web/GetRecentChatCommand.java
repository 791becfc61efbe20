/*
 * Answers a web-side request for recent contacts by reading the newest SMS/MMS conversations from
 * the system provider and passing each usable address, with its date, to g().a until the requested
 * count is reached. a(req) has to run before b() because it stores that count in maxCount; a count
 * of zero or less makes b() do nothing. An address with the group domain is reported only when its
 * room is cached, contains the user's own number and has status 0.
 */
package com.quararex.youni.network.web;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.AccountUtils;

import org.jivesoftware.smack.f.g;
import org.jivesoftware.smack.w;

/**
 * 获取近期联系人命令
 */
public final class GetRecentChatCommand extends org.jivesoftware.a.a.d {
	// Context对象
    private Context context;
    // 账号JID
	private String accountJid;
	
	// 请求中指定的最近联系人数量
	private int maxCount;
	
	public GetRecentChatCommand(Context context, String accountId) {
		this.context = context;
		this.accountJid = accountId;
	}
	
	@Override
	public final void a(org.jivesoftware.a.c.a_2 req) {
		super.a(req);

		// 最多maxCount个最近联系人
		maxCount = req.u();
	}

	@Override
	public final boolean a() {
		// 应该只处理一次，立即完成
		return true;
	}
	
	@Override
	public final boolean a(String peerJid) {
		// 只接收指定账号的web端请求
		return (peerJid != null && g.a(peerJid).equals(accountJid) && g.c(peerJid).equals("web"));
	}

	@Override
	public final void b() throws w {
		// 取sms数据库中最近会话
		if (maxCount > 0) {
			Uri uri = Uri.parse("content://mms-sms/conversations").buildUpon().appendQueryParameter("simple", "true").build();
			String[] projection = new String[] { "date", "recipient_ids" };
			String sortOrder = "date DESC";
			// Rows come newest first, so the first maxCount accepted rows are the most recent
			// threads; the selection drops every row whose recipient_ids contains a space, which
			// leaves only single-recipient threads.
			Cursor cursor = context.getContentResolver().query(uri, projection, "recipient_ids not like '% %'", null, sortOrder);
			if (null != cursor) {
				String ownPhoneNumber = AccountUtils.getSelfPhoneNumber();
				try {
					int count = 0;
					// count grows only for reported rows, so skipped robot, empty or rejected
					// group addresses do not use up the limit; with maxCount 3 and two skipped
					// rows, five rows are read.
					while (cursor.moveToNext() && (count < maxCount)) {
						String recipientIds = cursor.getString(1);
						String address = MessageSender.getInstance().lookupAddress(recipientIds);
						
						// no robot address
						if (address == null || address.length() == 0 || SmsHelper.isRobotAddress(address)) {
							continue;
						}
						
						long dateTime = cursor.getLong(0);
						if (MucHelper.hasMucDomain(address)) {
							RoomItem room = RoomCache.getInstance().getRoom(address);
							// 群不存在、不包含自己或状态不为0时忽略
							if (room == null || !room.containsUser(ownPhoneNumber)
									|| room.status != 0) {
								continue;
							}
						} else {
							address +="";
						}
						
						// 通知web端最近联系人、时间
						g().a(address, dateTime);

						// 最多maxCount个最近联系人
						count++;
					}
				} finally {
					cursor.close();
				}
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
}
