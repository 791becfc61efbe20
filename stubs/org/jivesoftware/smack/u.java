// Stand-in for the XMPP library's settings (obfuscated org.jivesoftware.smack.u).
package org.jivesoftware.smack;

public final class u {
	private static int packetReplyTimeout = 5000;

	private u() {
	}

	/** Milliseconds to wait for a reply to a request. */
	public static int b() {
		return packetReplyTimeout;
	}

	public static void a(int timeout) {
		packetReplyTimeout = timeout;
	}
}
