// Stand-in for the XMPP library's extension provider interface (obfuscated
// org.jivesoftware.smack.d.b_2): parses one extension element, the parser on its start tag.
package org.jivesoftware.smack.d;

import org.xmlpull.v1.XmlPullParser;

public interface b_2 {
	org.jivesoftware.smack.c.g a(XmlPullParser parser) throws Exception;
}
