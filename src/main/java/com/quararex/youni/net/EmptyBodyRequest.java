package com.quararex.youni.net;

/**
 * 这样的请求和默认一样，主要是QueryString的组建不一样
 */
public final class EmptyBodyRequest extends ApiMessage {
	
	@Override
	public String buildQuery() {
		// Always returns an empty query string.
		return "";
	}

}
