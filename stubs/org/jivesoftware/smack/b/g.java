// Stand-in for the XMPP library's packet class filter (obfuscated org.jivesoftware.smack.b.g).
package org.jivesoftware.smack.b;

public class g implements e {
	private final Class<?> packetType;

	public g(Class<?> packetType) {
		this.packetType = packetType;
	}

	public boolean a(org.jivesoftware.smack.c.f packet) {
		return packetType.isInstance(packet);
	}
}
