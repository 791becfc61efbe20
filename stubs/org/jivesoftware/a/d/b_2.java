// Stand-in for the XMPP extensions' data form parser (obfuscated org.jivesoftware.a.d.b_2).
package org.jivesoftware.a.d;

import org.jivesoftware.a.c.b;
import org.xmlpull.v1.XmlPullParser;

public class b_2 implements org.jivesoftware.smack.d.b_2 {
	public org.jivesoftware.smack.c.g a(XmlPullParser parser) throws Exception {
		b form = new b(parser.getAttributeValue("", "type"));
		org.jivesoftware.a.b_2 field = null;
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			// Title, instructions, option, required, desc, reported and item elements are passed
			// over in this stub, though Smack's DataFormProvider reads them.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("field".equals(parser.getName())) {
				field = new org.jivesoftware.a.b_2(parser.getAttributeValue("", "var"));
				field.a(parser.getAttributeValue("", "type"));
				field.c(parser.getAttributeValue("", "label"));
				form.a(field);
			} else if ("value".equals(parser.getName()) && field != null) {
				field.b(parser.nextText());
			}
		}
		return form;
	}
}
