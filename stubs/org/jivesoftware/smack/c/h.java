// Stand-in for the XMPP library's presence stanza (obfuscated org.jivesoftware.smack.c.h).
package org.jivesoftware.smack.c;

public class h extends f {
	/** Presence type. */
	public enum b_2 {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

		public static b_2 a(String type) {
			try {
				return type == null ? available : valueOf(type);
			} catch (IllegalArgumentException ex) {
				return available;
			}
		}
	}

	private b_2 type;
	private String status;
	private String mode;
	private int priority = Integer.MIN_VALUE;

	public h(b_2 type) {
		a(type);
	}

	public b_2 b() {
		return type;
	}

	public void a(b_2 type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	public String c() {
		return status;
	}

	public void a(String status) {
		this.status = status;
	}

	public String d() {
		return mode;
	}

	public void b(String mode) {
		this.mode = mode;
	}

	public void a(int priority) {
		// No range check, unlike Smack, which throws IllegalArgumentException for a priority
		// outside -128 to 128.
		this.priority = priority;
	}

	@Override
	public String a() {
		StringBuilder buf = new StringBuilder("<presence");
		a(buf);
		if (type != b_2.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(org.jivesoftware.smack.f.g.e(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(m());
		if (type == b_2.error && j() != null) {
			buf.append(j().d());
		}
		buf.append("</presence>");
		return buf.toString();
	}
}
