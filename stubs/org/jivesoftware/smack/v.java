// Stand-in for the XMPP library's login failure (obfuscated org.jivesoftware.smack.v): carries
// the server's numeric code.
package org.jivesoftware.smack;

public class v extends w {
	private static final long serialVersionUID = 1L;
	private final int code;

	public v(int code, String message) {
		super(message);
		this.code = code;
	}

	/** Code given by the server. */
	public int a() {
		return code;
	}
}
