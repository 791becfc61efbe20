// Stand-in for the XMPP extensions' MUC owner parser (obfuscated org.jivesoftware.a.d.f).
package org.jivesoftware.a.d;

import org.xmlpull.v1.XmlPullParser;

public class f implements org.jivesoftware.smack.d.a_2 {
	public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
		org.jivesoftware.a.c.f owner = new org.jivesoftware.a.c.f();
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("destroy".equals(parser.getName())) {
				// The destroy element's jid and reason are skipped in this stub, unlike Smack's
				// owner parser, which keeps both.
				owner.b();
				org.jivesoftware.smack.f.e.skip(parser);
			} else {
				owner.a(org.jivesoftware.smack.f.e.a(parser.getName(), parser.getNamespace(), parser));
			}
		}
		return owner;
	}
}
