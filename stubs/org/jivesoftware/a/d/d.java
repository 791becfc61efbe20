// Stand-in for the XMPP extensions' disco#items parser (obfuscated org.jivesoftware.a.d.d).
package org.jivesoftware.a.d;

import org.xmlpull.v1.XmlPullParser;

public class d implements org.jivesoftware.smack.d.a_2 {
	public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
		org.jivesoftware.a.c.c items = new org.jivesoftware.a.c.c();
		items.a(parser.getAttributeValue("", "node"));
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				// Only the jid attribute is read, while Smack's DiscoverItemsProvider also reads
				// name, node and action.
				items.b(parser.getAttributeValue("", "jid"));
			}
		}
		return items;
	}
}
