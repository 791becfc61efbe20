// Stand-in for the XMPP library's connection settings (obfuscated org.jivesoftware.smack.g).
package org.jivesoftware.smack;

public class g {
	/** Transport security mode. */
	public enum a_2 {
		required, enabled, disabled
	}

	private final String host;
	private final int port;
	private final String serviceName;
	private boolean compressionEnabled = false;
	private boolean saslEnabled = true;
	private boolean reconnectionAllowed = true;
	private a_2 securityMode = a_2.enabled;

	public g(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName == null ? host : serviceName;
	}

	public String a() {
		return host;
	}

	public int b() {
		return port;
	}

	public String c() {
		return serviceName;
	}

	/** Stream compression. */
	public void c(boolean enabled) {
		compressionEnabled = enabled;
	}

	/** SASL authentication; without it the plain jabber:iq:auth login is used. */
	public void d(boolean enabled) {
		saslEnabled = enabled;
	}

	public void a(a_2 mode) {
		securityMode = mode;
	}

	/** Reconnecting by the library itself. */
	public void b(boolean allowed) {
		reconnectionAllowed = allowed;
	}

	public boolean d() {
		return compressionEnabled;
	}

	public boolean e() {
		return saslEnabled;
	}

	public a_2 f() {
		return securityMode;
	}

	public boolean g() {
		return reconnectionAllowed;
	}
}
