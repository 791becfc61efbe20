// Stand-in for the XMPP extensions' ad-hoc command parser (obfuscated org.jivesoftware.a.d.a_2).
package org.jivesoftware.a.d;

import org.xmlpull.v1.XmlPullParser;

public class a_2 implements org.jivesoftware.smack.d.a_2 {
	public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
		org.jivesoftware.a.c.a_2 data = new org.jivesoftware.a.c.a_2();
		data.setNode(parser.getAttributeValue("", "node"));
		data.setSessionId(parser.getAttributeValue("", "sessionid"));
		data.setAction(parser.getAttributeValue("", "action"));
		String status = parser.getAttributeValue("", "status");
		if (status != null) {
			data.a(org.jivesoftware.a.a.a_2.c.valueOf(status));
		}
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("message".equals(name)) {
				data.addMessage(org.jivesoftware.smack.f.e.a(parser));
			} else if ("address".equals(name)) {
				data.addAddress(parser.nextText());
			} else if ("max".equals(name)) {
				try {
					data.setMax(Integer.parseInt(parser.nextText().trim()));
				} catch (NumberFormatException e) {
				}
			} else if ("chat".equals(name)) {
				data.a(parser.getAttributeValue("", "jid"), Long.parseLong(parser.getAttributeValue("", "time")));
			} else if ("reject".equals(name)) {
				data.k(parser.nextText());
			} else {
				org.jivesoftware.smack.f.e.skip(parser);
			}
		}
		return data;
	}
}
