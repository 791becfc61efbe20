package com.quararex.youni.net;

public final class RawStringRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
}
