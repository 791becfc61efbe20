package com.quararex.youni.net;

/**
 * Asks for the sizes of a number of sessions.
 */
public final class ServiceSizeRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private final int sessionSize;

	public ServiceSizeRequest(int sessionSize) {
		this.sessionSize = sessionSize;
	}

	public final int getSessionSize() {
		return sessionSize;
	}
}
