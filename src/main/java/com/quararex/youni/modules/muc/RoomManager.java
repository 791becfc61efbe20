package com.quararex.youni.modules.muc;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.groupchat.GroupChatActions;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.providers.RoomProvider.RoomTable;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app side of group chat rooms: rooms come from the room cache, members are the contacts
 * behind their phone numbers, kept once looked up.
 */
public final class RoomManager {
	private static final ConcurrentHashMap<String, RoomItem.MemberInfo> members = new ConcurrentHashMap<String, RoomItem.MemberInfo>();

	private RoomManager() {
	}

	/**
	 * The cached room, or null when the jid is null, the cache is not started yet or holds no such
	 * room.
	 */
	public static RoomItem getRoom(String roomJid) {
		RoomCache cache = RoomCache.getInstance();
		if (cache == null || roomJid == null) {
			return null;
		}
		return cache.getRoom(roomJid);
	}

	public static RoomItem findRoom(String roomJid) {
		return getRoom(roomJid);
	}

	public static RoomItem getRoomItem(String roomJid) {
		return getRoom(roomJid);
	}

	public static RoomItem getRoomByJid(String roomJid) {
		return getRoom(roomJid);
	}

	/**
	 * Reads the room's stored row again into the cache, so changes written to the room table show.
	 */
	public static void refreshRoom(String roomJid) {
		RoomCache cache = RoomCache.getInstance();
		if (cache == null || roomJid == null) {
			return;
		}
		Cursor c = null;
		try {
			c = AppContext.getInstance().getContentResolver().query(RoomTable.uri,
					RoomItem.COLUMNS, "room_jid=?", new String[] { roomJid }, null);
			if (c != null && c.moveToFirst()) {
				RoomItem room = new RoomItem();
				room.loadFromCursor(c);
				if (cache.getRoom(roomJid) == null) {
					cache.addRoom(room);
				} else {
					cache.mergeRoom(roomJid, room);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static int getMaxUsers() {
		return com.quararex.youni.network.RoomManager.getMaxUsers();
	}

	/**
	 * The member behind a phone number: the contact's name and nickname when the number is a
	 * contact's, else the bare number. With refresh the contacts are read again.
	 */
	public static RoomItem.MemberInfo getMemberInfo(String phone, boolean refresh) {
		if (phone == null) {
			phone = "";
		}
		RoomItem.MemberInfo member = refresh ? null : members.get(phone);
		if (member == null) {
			member = new RoomItem.MemberInfo();
			member.phone = phone;
			ContactFinder.ContactInfo2 contact = ContactFinder.findContact(phone, refresh);
			if (contact != null) {
				member.memberId = contact.id;
				member.name = contact.displayName;
				member.nickname = contact.nickName;
			}
			members.put(phone, member);
		}
		return member;
	}

	/**
	 * As getMemberInfo(phone, refresh); the room, when given, is the one the member is seen in.
	 */
	public static RoomItem.MemberInfo getMemberInfo(String phone, boolean refresh, RoomItem room) {
		return getMemberInfo(phone, refresh);
	}

	public static RoomItem.MemberInfo getMember(String phone) {
		return getMemberInfo(phone, false);
	}

	public static RoomItem.MemberInfo findMember(String phone) {
		return getMemberInfo(phone, false);
	}

	public static RoomItem.MemberInfo findContact(String phone) {
		return getMemberInfo(phone, false);
	}

	public static RoomItem.MemberInfo getOwnerInfo(String owner) {
		return getMemberInfo(owner, false);
	}

	/**
	 * The member as seen in a room; null when the room does not hold the address.
	 */
	public static RoomItem.MemberInfo findMember(RoomItem room, String address) {
		if (room == null || address == null || !room.containsUser(address)) {
			return null;
		}
		return getMemberInfo(address, false, room);
	}

	/**
	 * A contact card names a phone number: its member is looked up afresh, so the card shows the
	 * current contact.
	 */
	public static void sendCardPhone(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			getMemberInfo(phone, true);
		}
	}

	/**
	 * Agrees to a group robot request held in a message: an invitation (type 1) joins this user,
	 * a request to join (type 2) lets the member in as the room's owner.
	 */
	public static void activeGroupMember(String roomJid, String memberPhone, MessageItem item,
			JSONObject request) {
		Context context = AppContext.getInstance();
		if (request.optInt("type") == 1) {
			GroupChatActions.agreeMember(context, roomJid, memberPhone, item.getMsgId(),
					request.toString());
		} else {
			GroupChatActions.ownerAgreeMember(context, roomJid, memberPhone, item.getMsgId(),
					request.toString());
		}
	}
}
