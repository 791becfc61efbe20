package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

/**
 * Keeps the reply text as it came.
 */
public final class RawStringResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private String raw;

	public final String getRaw() {
		return raw;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		raw = response;
	}
}
