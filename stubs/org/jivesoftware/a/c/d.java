// Stand-in for the XMPP extensions' service discovery info (obfuscated org.jivesoftware.a.c.d):
// identities and features of an entity (XEP-0030), plus any data form it carries.
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class d extends org.jivesoftware.smack.c.d {
	/** A feature. */
	public static class a_2 {
		private final String variable;

		public a_2(String variable) {
			this.variable = variable;
		}

		public String a() {
			return variable;
		}
	}

	private String node;
	private final List<a_2> features = new ArrayList<a_2>();
	/**
	 * Identities can be added but not read back in this stub, whereas Smack's DiscoverInfo returns
	 * them through getIdentities.
	 */
	private final List<String[]> identities = new ArrayList<String[]>();

	public void a(String node) {
		this.node = node;
	}

	public String a_() {
		return node;
	}

	public synchronized Iterator<a_2> b() {
		return Collections.unmodifiableList(new ArrayList<a_2>(features)).iterator();
	}

	public synchronized void b(String feature) {
		features.add(new a_2(feature));
	}

	public synchronized boolean c(String feature) {
		for (a_2 f : features) {
			if (f.a().equals(feature)) {
				return true;
			}
		}
		return false;
	}

	/** Adds an identity: category, type, name. */
	public synchronized void a(String category, String type, String name) {
		identities.add(new String[] { category, type, name });
	}

	@Override
	public synchronized String c() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/disco#info\"");
		if (node != null) {
			buf.append(" node=\"").append(org.jivesoftware.smack.f.g.e(node)).append("\"");
		}
		buf.append(">");
		for (String[] id : identities) {
			buf.append("<identity category=\"").append(id[0]).append("\" type=\"").append(id[1]).append("\"");
			if (id[2] != null) {
				buf.append(" name=\"").append(org.jivesoftware.smack.f.g.e(id[2])).append("\"");
			}
			buf.append("/>");
		}
		for (a_2 f : features) {
			buf.append("<feature var=\"").append(org.jivesoftware.smack.f.g.e(f.a())).append("\"/>");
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
