// Stand-in for the XMPP library's message type filter (obfuscated org.jivesoftware.smack.b.c).
package org.jivesoftware.smack.b;

public class c implements e {
	private final org.jivesoftware.smack.c.e.b_2 type;

	public c(org.jivesoftware.smack.c.e.b_2 type) {
		this.type = type;
	}

	public boolean a(org.jivesoftware.smack.c.f packet) {
		return packet instanceof org.jivesoftware.smack.c.e
				&& ((org.jivesoftware.smack.c.e) packet).b() == type;
	}
}
