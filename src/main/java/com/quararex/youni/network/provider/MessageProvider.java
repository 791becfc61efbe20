/*
 * Reads a message element into a MessageExtension: its type attribute, then each child's name and
 * text passed to a(name, text).
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.MessageExtension;

/**
 * message provider
 * */
public final class MessageProvider implements b_2 {
	@Override
	public g a(XmlPullParser parser) throws Exception {
		MessageExtension ext = new MessageExtension();
		if (parser.getName().equalsIgnoreCase(ext.c())) {
			ext.type = parser.getAttributeValue(null, "type");
			// nextText leaves the parser on each child's end tag, so the loop stops at the
			// parent's end tag; when the tag name did not match c(), the parser is not moved at
			// all.
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				ext.a(parser.getName(), parser.nextText());
			}
		}
		return ext;
	}
}
