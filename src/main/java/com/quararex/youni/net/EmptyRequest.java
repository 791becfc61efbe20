package com.quararex.youni.net;

/**
 * Request that carries nothing but its URL.
 */
public final class EmptyRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
}
