// Stand-in for the XMPP extensions' MUC owner query (muc#owner, XEP-0045): a room configuration
// form, or the destruction of the room.
package org.jivesoftware.a.c;

public class f extends org.jivesoftware.smack.c.d {
	private boolean destroy;

	public void b() {
		destroy = true;
	}

	@Override
	public String c() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/muc#owner\">");
		if (destroy) {
			buf.append("<destroy/>");
		}
		buf.append(m());
		return buf.append("</query>").toString();
	}

	@Override
	public String a() {
		// extensions are written inside the query
		StringBuilder buf = new StringBuilder("<iq");
		a(buf);
		buf.append(" type=\"").append(e()).append("\">").append(c());
		if (j() != null) {
			buf.append(j().d());
		}
		return buf.append("</iq>").toString();
	}
}
