/*
 * Reads the text of the current unique element into UniqueIQ.uniqueId; for any other tag name the
 * id stays null and the parser does not move.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.UniqueIQ;

/**
 * unique id IQ provider
 * */
public final class UniqueIQProvider implements a_2 {

	@Override
	public d a(XmlPullParser parser) throws Exception {

		UniqueIQ uniqueIQ = new UniqueIQ();
		
		if (parser.getName().equals("unique")) {
			uniqueIQ.uniqueId = parser.nextText();
		}

		return uniqueIQ;
	}

}
