package com.quararex.youni.jni.contacts;

public final class LongBits {
	// true when bits 56-63 and 40-47 are all set
	public static final boolean isMaskMatch(long longValue) {
		// Example: 0xff00ff0000000000L matches, while 0xfe00ff0000000000L does not.
		return (longValue & 0xff00ff0000000000L) == 0xff00ff0000000000L;
	}
	
	// bits 16-31 of the value
	public static final int extractBits(long longValue) {
		// Example: 0x12345678L gives 0x1234.
		return (int) ((longValue >> 16) & 0xffff);
	}
}
