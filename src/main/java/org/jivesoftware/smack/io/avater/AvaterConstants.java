package org.jivesoftware.smack.io.avater;

import java.nio.ByteOrder;

/**
 * Wire byte order shared by all packet buffers.
 */
public interface AvaterConstants {
	
	/** Avater default byte order */
	public static final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
}
