// Stand-in for the XMPP library's string helpers (obfuscated org.jivesoftware.smack.f.g):
// parts of a JID ("name@server/resource") and XML escaping.
package org.jivesoftware.smack.f;

public final class g {
	private g() {
	}

	/** The name before '@', "" when there is none. */
	public static String a(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = d(jid);
		int at = bare.lastIndexOf('@');
		return at <= 0 ? "" : bare.substring(0, at);
	}

	/** The server between '@' and '/'. */
	public static String b(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = d(jid);
		int at = bare.lastIndexOf('@');
		return at < 0 ? bare : bare.substring(at + 1);
	}

	/** The resource after '/', "" when there is none. */
	public static String c(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? "" : jid.substring(slash + 1);
	}

	/** The JID without its resource. */
	public static String d(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** Escapes &lt; &gt; &amp; and &quot; for XML; null stays null. */
	public static String e(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}
}
