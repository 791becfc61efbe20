package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.SpecExtension;

public final class SpecProvider implements b_2 {

	/**
	 * Stops at the first end tag, which is the closing spec tag because each child is consumed
	 * fully. Unknown children are not consumed, so their end tag would end the loop early.
	 */
	@Override
	public g a(XmlPullParser parser) throws Exception {
		SpecExtension ext = new SpecExtension();
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String name = parser.getName();
			if ("offline".equals(name)) {
				ext.offline = true;
				// move to the end tag of <offline/> so the next sibling is read
				parser.nextText();
			} else if("recipients".equals(name)) {
				ext.recipients = parser.nextText();
			}
		}
		return ext;
	}

}
