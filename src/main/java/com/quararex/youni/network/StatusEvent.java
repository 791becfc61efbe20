package com.quararex.youni.network;

/**
 * A delivery status of one message: a receipt from the server, or a status that the client set
 * itself (sent, failed, not delivered).
 */
public final class StatusEvent {
	private final String id;
	private final String code;
	private final boolean fromServer;

	public StatusEvent(String id, String code, boolean fromServer) {
		this.id = id;
		this.code = code;
		this.fromServer = fromServer;
	}

	public final String getId() {
		return id;
	}

	public final String getCode() {
		return code;
	}

	public final boolean isFromServer() {
		return fromServer;
	}
}
