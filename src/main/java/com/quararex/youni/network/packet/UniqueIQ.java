/*
 * Sends an empty muc#unique request and holds the uniqueId text that UniqueIQProvider reads from
 * the reply.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.d;

/**
 * unique id IQ
 * */
public final class UniqueIQ extends d {
	public String uniqueId;

	@Override
	public String c() {
		StringBuilder bld = new StringBuilder();
		bld.append("<unique xmlns='http://jabber.org/protocol/muc#unique'");
		bld.append(" />");
		return bld.toString();
	}
}
