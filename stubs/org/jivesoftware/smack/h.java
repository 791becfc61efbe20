// Stand-in for the XMPP library's connection creation listener (obfuscated org.jivesoftware.smack.h).
package org.jivesoftware.smack;

public interface h {
	/** A connection was made (connected, not yet logged in). */
	void a(Connection connection);
}
