// Stand-in for the XMPP library's exception (obfuscated org.jivesoftware.smack.w): a failure
// with a message, a stanza error from the server, or a cause.
package org.jivesoftware.smack;

public class w extends Exception {
	private static final long serialVersionUID = 1L;
	private org.jivesoftware.smack.c.m error;

	public w(String message) {
		super(message);
	}

	public w(org.jivesoftware.smack.c.m error) {
		super(error == null ? null : error.toString());
		this.error = error;
	}

	public w(String message, Throwable cause) {
		super(message, cause);
	}

	/** The server's error, if any. */
	public org.jivesoftware.smack.c.m b() {
		return error;
	}
}
