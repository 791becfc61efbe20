/*
 * Reads the current element's text as an int limit when the tag name matches c() exactly.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.SizeLimitExtension;

/**
 * size limit provider
 * */
public final class SizeLimitProvider implements b_2 {
	@Override
	public g a(XmlPullParser parser) throws Exception {
		SizeLimitExtension ext = new SizeLimitExtension();
		if (parser.getName().equals(ext.c())) {
			try {
				// nextText runs before parsing, so the parser has moved past the text even when
				// parseInt fails and the limit stays 0.
				ext.setLimit(Integer.parseInt(parser.nextText()));
			} catch (Exception e) {
			}
		}
		return ext;
	}
}
