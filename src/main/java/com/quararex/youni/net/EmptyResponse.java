package com.quararex.youni.net;

public final class EmptyResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
}
