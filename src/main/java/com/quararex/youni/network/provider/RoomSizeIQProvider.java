/*
 * Walks events from the current position until the end of query, picking up a roomsize child as an
 * int.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.RoomSizeIQ;

/**
 * room size IQ provider
 * */
public final class RoomSizeIQProvider implements a_2 {
	@Override
	public d a(XmlPullParser parser) throws Exception {
		RoomSizeIQ roomIQ = new RoomSizeIQ();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("roomsize")) {
					try {
						// Text 12 gives size 12; text such as abc makes parseInt throw, which is
						// swallowed, leaving size 0.
						roomIQ.setRoomSize(Integer.parseInt(parser.nextText()));
					} catch (Exception e) {
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Stopping only at query means other end tags, roomsize's own included, are passed
				// over.
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return roomIQ;
	}
}
