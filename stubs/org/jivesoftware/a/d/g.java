// Stand-in for the XMPP extensions' MUC user parser (obfuscated org.jivesoftware.a.d.g).
package org.jivesoftware.a.d;

import org.jivesoftware.a.c.h;
import org.xmlpull.v1.XmlPullParser;

public class g implements org.jivesoftware.smack.d.b_2 {
	public org.jivesoftware.smack.c.g a(XmlPullParser parser) throws Exception {
		h user = new h();
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("invite".equals(name)) {
				// Only the invite's from attribute is read in this stub, and its reason child is
				// never kept; decline, password and destroy elements are dropped as well, unlike
				// Smack's user parser, which keeps all of these.
				user.a(new h.c(parser.getAttributeValue("", "from"), parser.getAttributeValue("", "affiliation")));
			} else if ("item".equals(name)) {
				h.d item = new h.d(parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "role"));
				String jid = parser.getAttributeValue("", "jid");
				String nick = parser.getAttributeValue("", "nick");
				String actor = null;
				String reason = null;
				int itemDepth = parser.getDepth();
				while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == itemDepth)) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if ("actor".equals(parser.getName())) {
							actor = parser.getAttributeValue("", "jid");
						} else if ("reason".equals(parser.getName())) {
							reason = parser.nextText();
						}
					}
				}
				item.a(jid, nick, actor, reason);
				user.a(item);
			} else if ("status".equals(name)) {
				user.a(new h.f(parser.getAttributeValue("", "code")));
			}
		}
		return user;
	}
}
