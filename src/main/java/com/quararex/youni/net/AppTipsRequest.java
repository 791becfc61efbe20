package com.quararex.youni.net;

/**
 * Request for the tips of the outside apps; it sends no parameters of its own.
 */
public final class AppTipsRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
}
