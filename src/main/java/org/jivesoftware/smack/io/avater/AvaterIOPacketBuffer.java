/*
 * A packet buffer that always uses the big-endian order from AvaterConstants.
 */
package org.jivesoftware.smack.io.avater;

import java.nio.ByteOrder;

import org.jivesoftware.smack.io.b_2;

public class AvaterIOPacketBuffer extends b_2 {

	@Override
	public final ByteOrder a() {
		return AvaterConstants.byteOrder;
	}

	public AvaterIOPacketBuffer(byte[] buffer) {
		super(buffer);
	}

	public AvaterIOPacketBuffer(int length) {
		super(length);
	}
	
    /**
     * In the header layout, index 1 holds protocolType.
     */
    public static byte secondByte(byte[] buf){
    	return buf[1];
    }

}
