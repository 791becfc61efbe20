// Stand-in for the XMPP extensions' room info (obfuscated org.jivesoftware.a.b.d): what a room's
// disco#info says of it, from the muc#roominfo form that it carries.
package org.jivesoftware.a.b;

import java.util.Iterator;

public class d {
	private final String description;
	private final String subject;
	private final String owner;
	private final String image;
	private final long createTime;
	private final int maxUsers;
	private final int publicRoom;
	private final int ownerCheck;

	public d(org.jivesoftware.a.c.d info) {
		// Unlike Smack's RoomInfo, this stub reads no room features such as members-only,
		// moderated, password-protected or persistent from the disco#info, only the form fields
		// below.
		org.jivesoftware.a.a_2 form = org.jivesoftware.a.a_2.a(info);
		description = text(form, "muc#roominfo_description");
		subject = text(form, "muc#roominfo_subject");
		owner = text(form, "muc#roominfo_owner");
		image = text(form, "muc#roominfo_image");
		createTime = number(form, "muc#roominfo_createtime", 0);
		maxUsers = (int) number(form, "muc#roominfo_maxusers", 0);
		publicRoom = (int) number(form, "muc#roominfo_publicroom", 1);
		ownerCheck = (int) number(form, "muc#roominfo_needcheck", 1);
	}

	private static String text(org.jivesoftware.a.a_2 form, String variable) {
		org.jivesoftware.a.b_2 field = form == null ? null : form.b(variable);
		if (field == null) {
			return null;
		}
		Iterator<String> values = field.b();
		return values.hasNext() ? values.next() : null;
	}

	private static long number(org.jivesoftware.a.a_2 form, String variable, long fallback) {
		try {
			return Long.parseLong(text(form, variable));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public String a() {
		return description;
	}

	public String b() {
		return subject;
	}

	public String c() {
		return owner;
	}

	/** Room image url. */
	public String d() {
		return image;
	}

	public long e() {
		return createTime;
	}

	public int f() {
		return maxUsers;
	}

	public int g() {
		return publicRoom;
	}

	public int h() {
		return ownerCheck;
	}
}
