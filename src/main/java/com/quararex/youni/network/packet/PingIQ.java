/*
 * Sends a fixed urn:xmpp:ping child and also parses incoming pings, returning a fresh empty
 * instance each time.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server ping iq
 * 
 */
public final class PingIQ extends d implements a_2 {

	public PingIQ() {

	}

	@Override
	public String c() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}

	public d a(XmlPullParser parser) throws Exception {
		// Moves from the ping start tag on to its end tag.
		parser.nextTag();
		return new PingIQ();
	}
}
