// Stand-in for the XMPP extensions' disco#info parser (obfuscated org.jivesoftware.a.d.c).
package org.jivesoftware.a.d;

import org.xmlpull.v1.XmlPullParser;

public class c implements org.jivesoftware.smack.d.a_2 {
	public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
		org.jivesoftware.a.c.d info = new org.jivesoftware.a.c.d();
		info.a(parser.getAttributeValue("", "node"));
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("feature".equals(name)) {
				info.b(parser.getAttributeValue("", "var"));
			} else if ("identity".equals(name)) {
				info.a(parser.getAttributeValue("", "category"), parser.getAttributeValue("", "type"),
						parser.getAttributeValue("", "name"));
			} else {
				info.a(org.jivesoftware.smack.f.e.a(name, parser.getNamespace(), parser));
			}
		}
		return info;
	}
}
