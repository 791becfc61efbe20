/*
 * Copies the code attribute of a status element into a StatusExtension without moving the parser;
 * code stays null when the tag name differs from c() ignoring case or the attribute is absent.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.StatusExtension;

public final class StatusProvider implements b_2 {

	@Override
	public g a(XmlPullParser parser)
			throws Exception {
		StatusExtension ext = new StatusExtension();
		if (parser.getName().equalsIgnoreCase(ext.c())) {
			ext.code = parser.getAttributeValue(null, "code");
		}
		return ext;
	}
}
