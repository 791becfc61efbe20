// Stand-in for the XMPP extensions' service discovery items (XEP-0030 disco#items).
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class c extends org.jivesoftware.smack.c.d {
	private String node;
	/**
	 * Each item here keeps only a JID, while Smack's DiscoverItems items also carry a name, node
	 * and action.
	 */
	private final List<String> items = new ArrayList<String>();

	public void a(String node) {
		this.node = node;
	}

	/** JIDs of the items. */
	public synchronized Iterator<String> b() {
		return Collections.unmodifiableList(new ArrayList<String>(items)).iterator();
	}

	public synchronized void b(String jid) {
		items.add(jid);
	}

	@Override
	public synchronized String c() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/disco#items\"");
		if (node != null) {
			buf.append(" node=\"").append(org.jivesoftware.smack.f.g.e(node)).append("\"");
		}
		buf.append(">");
		for (String jid : items) {
			buf.append("<item jid=\"").append(org.jivesoftware.smack.f.g.e(jid)).append("\"/>");
		}
		return buf.append("</query>").toString();
	}
}
