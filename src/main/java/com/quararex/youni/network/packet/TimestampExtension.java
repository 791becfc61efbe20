/*
 * Holds a long stamp parsed by TimestampProvider from a stamp attribute; it is 0 until set.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class TimestampExtension extends c {
	private long stamp;

	public TimestampExtension() {
		super("t", "s");
	}

	public final long getStamp() {
		return stamp;
	}

	public final void setStamp(long stamp) {
		this.stamp = stamp;
	}
}
