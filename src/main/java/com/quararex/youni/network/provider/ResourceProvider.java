/*
 * Reads a resource element into a ResourceExtension, taking the type attribute and each child's
 * name and text; nothing is read when the current tag does not match c() ignoring case.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.ResourceExtension;

public final class ResourceProvider implements b_2 {

	@Override
	public g a(XmlPullParser parser) throws Exception {
		ResourceExtension ext = new ResourceExtension();
		if (parser.getName().equalsIgnoreCase(ext.c())) {
			ext.type = parser.getAttributeValue(null, "type");
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				ext.a(parser.getName(), parser
						.nextText());
			}
		}
		return ext;
	}

}
