// Stand-in for the XMPP library's IQ provider interface (obfuscated org.jivesoftware.smack.d.a_2):
// parses the child element of an iq, the parser standing on its start tag.
package org.jivesoftware.smack.d;

import org.xmlpull.v1.XmlPullParser;

public interface a_2 {
	org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception;
}
