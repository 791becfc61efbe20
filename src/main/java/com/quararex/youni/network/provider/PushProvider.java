/*
 * Reads a notification element into a PushNotification: four attributes, then every child as a
 * name and text pair.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.PushNotification;

public final class PushProvider implements b_2 {

	@Override
	public g a(XmlPullParser parser) throws Exception {
		PushNotification ext = new PushNotification();
		if (parser.getName().equalsIgnoreCase(ext.c())) {
			// Absent attributes come back null and replace the empty-string defaults of type and
			// app.
			ext.app = parser.getAttributeValue(null, "app");
			ext.type = parser.getAttributeValue(null, "type");
			ext.display = parser.getAttributeValue(null, "display");
			ext.alert = parser.getAttributeValue(null, "alert");
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				ext.a(parser.getName(), parser.nextText());
			}
		}
		return ext;
	}
}
