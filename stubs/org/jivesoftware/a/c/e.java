// Stand-in for the XMPP extensions' MUC admin query (obfuscated org.jivesoftware.a.c.e): items of
// a room's members; a reply's items also say whether each is a member of this service, runs a
// version that supports rooms, and uses the app.
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class e extends org.jivesoftware.smack.c.d {
	/** A member item. */
	public static class a_2 {
		private final String affiliation;
		private final String role;
		private String jid;
		private String nick;
		private String reason;
		private String member;
		private String version;
		private String app;

		public a_2(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public String a() {
			return affiliation;
		}

		public String b() {
			return role;
		}

		public String c() {
			return nick;
		}

		public String d() {
			return jid;
		}

		public String e() {
			return reason;
		}

		/** "1" when the JID belongs to a member of the service. */
		public String g() {
			return member;
		}

		/** "0" when the member's client version does not support rooms. */
		public String h() {
			return version;
		}

		/** "0" when the member does not use the app. */
		public String i() {
			return app;
		}

		public void a(String jid, String nick, String reason) {
			this.jid = jid;
			this.nick = nick;
			this.reason = reason;
		}

		public void b(String member, String version, String app) {
			this.member = member;
			this.version = version;
			this.app = app;
		}

		public String f() {
			StringBuilder buf = new StringBuilder("<item");
			if (affiliation != null) {
				buf.append(" affiliation=\"").append(affiliation).append("\"");
			}
			if (role != null) {
				buf.append(" role=\"").append(role).append("\"");
			}
			if (jid != null) {
				buf.append(" jid=\"").append(org.jivesoftware.smack.f.g.e(jid)).append("\"");
			}
			if (nick != null) {
				buf.append(" nick=\"").append(org.jivesoftware.smack.f.g.e(nick)).append("\"");
			}
			if (member != null) {
				buf.append(" member=\"").append(member).append("\"");
			}
			if (version != null) {
				buf.append(" version=\"").append(version).append("\"");
			}
			if (app != null) {
				buf.append(" youni=\"").append(app).append("\"");
			}
			if (reason == null) {
				return buf.append("/>").toString();
			}
			return buf.append("><reason>").append(org.jivesoftware.smack.f.g.e(reason)).append("</reason></item>").toString();
		}
	}

	private final List<a_2> items = new ArrayList<a_2>();

	public synchronized Iterator<a_2> b() {
		return Collections.unmodifiableList(new ArrayList<a_2>(items)).iterator();
	}

	public synchronized void a(a_2 item) {
		items.add(item);
	}

	@Override
	public synchronized String c() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/muc#admin\">");
		for (a_2 item : items) {
			buf.append(item.f());
		}
		return buf.append("</query>").toString();
	}
}
