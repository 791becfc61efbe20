// Stand-in for the XMPP library's packet extension filter (obfuscated org.jivesoftware.smack.b.d).
package org.jivesoftware.smack.b;

public class d implements e {
	private final String elementName;
	private final String namespace;

	public d(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public boolean a(org.jivesoftware.smack.c.f packet) {
		return packet.b(elementName, namespace) != null;
	}
}
