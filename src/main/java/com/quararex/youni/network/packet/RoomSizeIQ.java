/*
 * Sends an empty muc#config query and holds the room size that RoomSizeIQProvider reads from a
 * roomsize child.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.d;

/**
 * a room's current size
 * */
public final class RoomSizeIQ extends d {
	/**
	 * Stays 0 when the reply had no parseable roomsize.
	 */
	private int roomSize;

	public final int getRoomSize() {
		return roomSize;
	}

	public final void setRoomSize(int roomSize) {
		this.roomSize = roomSize;
	}

	@Override
	public String c() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"http://jabber.org/protocol/muc#config\"")
				.append(">");
		buf.append("</query>");
		return buf.toString();
	}

}
