// Stand-in for the XMPP extensions' MUC admin parser (obfuscated org.jivesoftware.a.d.e).
package org.jivesoftware.a.d;

import org.xmlpull.v1.XmlPullParser;

public class e implements org.jivesoftware.smack.d.a_2 {
	public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
		org.jivesoftware.a.c.e admin = new org.jivesoftware.a.c.e();
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				org.jivesoftware.a.c.e.a_2 item = new org.jivesoftware.a.c.e.a_2(
						parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "role"));
				item.b(parser.getAttributeValue("", "member"), parser.getAttributeValue("", "version"),
						parser.getAttributeValue("", "youni"));
				String jid = parser.getAttributeValue("", "jid");
				String nick = parser.getAttributeValue("", "nick");
				String reason = null;
				int itemDepth = parser.getDepth();
				while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == itemDepth)) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
						reason = parser.nextText();
					}
				}
				// An actor child of the item is ignored in this stub, unlike Smack's admin parser,
				// which keeps the actor's jid.
				item.a(jid, nick, reason);
				admin.a(item);
			}
		}
		return admin;
	}
}
