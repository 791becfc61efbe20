// Stand-in for the XMPP library's packet filter interface (obfuscated org.jivesoftware.smack.b.e).
package org.jivesoftware.smack.b;

public interface e {
	/** Whether the packet passes the filter. */
	boolean a(org.jivesoftware.smack.c.f packet);
}
