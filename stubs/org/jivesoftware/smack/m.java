// Stand-in for the XMPP library's packet listener (obfuscated org.jivesoftware.smack.m).
package org.jivesoftware.smack;

public interface m {
	void a(org.jivesoftware.smack.c.f packet);
}
