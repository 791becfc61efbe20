/*
 * An empty-bodied packet of type 0x07. Both body hooks do nothing, so only the header is carried.
 */
package org.jivesoftware.smack.io.avater;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.io.b_2;

public final class AvaterEmptyPacket extends AvaterPacketHeader {
	private static final long serialVersionUID = -7846246636382460585L;

	@Override
	protected final void b(b_2 buffer) throws UnsupportedEncodingException {
	}

	@Override
	protected final void c(b_2 buffer) throws UnsupportedEncodingException {
	}

	@Override
	protected final int b() {
		// The header fields, as Java types, total 16 bytes: four single bytes, an int and a long.
		return 16;
	}

	public AvaterEmptyPacket(){
		protocolType = 0x07;
	}
}
