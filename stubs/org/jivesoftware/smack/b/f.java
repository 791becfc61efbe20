// Stand-in for the XMPP library's packet id filter (obfuscated org.jivesoftware.smack.b.f).
package org.jivesoftware.smack.b;

public class f implements e {
	private final String packetId;

	public f(String packetId) {
		if (packetId == null) {
			throw new IllegalArgumentException("Packet ID cannot be null.");
		}
		this.packetId = packetId;
	}

	public boolean a(org.jivesoftware.smack.c.f packet) {
		return packetId.equals(packet.g());
	}
}
