package com.quararex.youni.net;

public final class UdidRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
}
