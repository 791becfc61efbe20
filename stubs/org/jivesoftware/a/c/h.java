// Stand-in for the XMPP extensions' MUC user element (obfuscated org.jivesoftware.a.c.h):
// <x xmlns="http://jabber.org/protocol/muc#user"> with an invite, an item and a status (XEP-0045).
package org.jivesoftware.a.c;

public class h implements org.jivesoftware.smack.c.g {
	/** Who brought the occupant in, and with which affiliation. */
	public static class c {
		private final String from;
		private final String affiliation;

		public c(String from, String affiliation) {
			this.from = from;
			this.affiliation = affiliation;
		}

		public String a() {
			return from;
		}

		public String d() {
			return affiliation;
		}
	}

	/** The occupant's item. */
	public static class d {
		private final String affiliation;
		private final String role;
		private String jid;
		private String nick;
		private String actor;
		private String reason;

		public d(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		/** The actor of a kick or ban. */
		public String a() {
			return actor;
		}

		/** The reason of a kick or ban. */
		public String b() {
			return reason;
		}

		public String c() {
			return affiliation;
		}

		/** Real JID of the occupant. */
		public String d() {
			return jid;
		}

		public String e() {
			return nick;
		}

		public String f() {
			return role;
		}

		public void a(String jid, String nick, String actor, String reason) {
			this.jid = jid;
			this.nick = nick;
			this.actor = actor;
			this.reason = reason;
		}
	}

	/** A status code. */
	public static class f {
		private final String code;

		public f(String code) {
			this.code = code;
		}

		public String a() {
			return code;
		}
	}

	/**
	 * Holds only an invite, an item and one status, while Smack's MUCUser also carries decline,
	 * password and destroy elements, and its invite has to and reason rather than an affiliation.
	 */
	private c invite;
	private d item;
	private f status;

	public String c() {
		return "x";
	}

	public String d() {
		return "http://jabber.org/protocol/muc#user";
	}

	public c b() {
		return invite;
	}

	public void a(c invite) {
		this.invite = invite;
	}

	public d e() {
		return item;
	}

	public void a(d item) {
		this.item = item;
	}

	public f f() {
		return status;
	}

	public void a(f status) {
		this.status = status;
	}

	public String d_() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"http://jabber.org/protocol/muc#user\">");
		if (invite != null) {
			buf.append("<invite");
			if (invite.a() != null) {
				buf.append(" from=\"").append(org.jivesoftware.smack.f.g.e(invite.a())).append("\"");
			}
			if (invite.d() != null) {
				buf.append(" affiliation=\"").append(invite.d()).append("\"");
			}
			buf.append("/>");
		}
		if (item != null) {
			buf.append("<item");
			if (item.c() != null) {
				buf.append(" affiliation=\"").append(item.c()).append("\"");
			}
			if (item.f() != null) {
				buf.append(" role=\"").append(item.f()).append("\"");
			}
			if (item.d() != null) {
				buf.append(" jid=\"").append(org.jivesoftware.smack.f.g.e(item.d())).append("\"");
			}
			if (item.e() != null) {
				buf.append(" nick=\"").append(org.jivesoftware.smack.f.g.e(item.e())).append("\"");
			}
			buf.append(">");
			if (item.a() != null) {
				buf.append("<actor jid=\"").append(org.jivesoftware.smack.f.g.e(item.a())).append("\"/>");
			}
			if (item.b() != null) {
				buf.append("<reason>").append(org.jivesoftware.smack.f.g.e(item.b())).append("</reason>");
			}
			buf.append("</item>");
		}
		if (status != null) {
			buf.append("<status code=\"").append(status.a()).append("\"/>");
		}
		return buf.append("</x>").toString();
	}
}
