/*
 * Parses the stamp attribute as a long; a missing attribute makes Long.parseLong(null) throw
 * NumberFormatException, caught here, and text like 12a does the same, so stamp stays 0.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.TimestampExtension;

public final class TimestampProvider implements b_2 {

	@Override
	public g a(XmlPullParser parser) throws Exception {
		TimestampExtension ext = new TimestampExtension();
		try {
			ext.setStamp(Long.parseLong(parser.getAttributeValue("", "stamp")));
		} catch (NumberFormatException nfe) {
		}
		return ext;
	}
}
