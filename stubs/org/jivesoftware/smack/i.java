// Stand-in for the XMPP library's connection listener (obfuscated org.jivesoftware.smack.i).
package org.jivesoftware.smack;

public interface i {
	/** The connection was closed on an error. */
	void a(Exception e);

	/** The connection was closed by its owner. */
	void b();

	/** The connection was made again. */
	void a();
}
