package com.quararex.youni.net;

/**
 * One part of a message backup, with the time it is sent, the total count of parts and this
 * part's sequence number.
 */
public final class SendMessagesRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int total;
	private int seq;
	private long timestamp;

	/** Stamps the time of sending. */
	public final void prepare() {
		timestamp = System.currentTimeMillis();
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getTotal() {
		return total;
	}

	public final int getSeq() {
		return seq;
	}
}
