/*
 * Holds a single timestamp, which same-package code can also set directly.
 */
package com.quararex.youni.net;

public final class TimestampHolder extends ApiMessage {
	long timestamp;

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
