/*
 * Fluent builder: each setter stores one value and returns this, and build passes them to a new
 * SdidRequest; unset values go in as null.
 */
package com.quararex.qp.api.reward;

/**
 * api call request builder
 */
public final class RequestBuilder {

	private String url;
	private String method;
	private String sdid;
	private String body;

	public final RequestBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public final RequestBuilder setMethod(String method) {
		this.method = method;
		return this;
	}

	public final RequestBuilder setSdid(String sdid) {
		this.sdid = sdid;
		return this;
	}

	public final RequestBuilder setBody(String body) {
		this.body = body;
		return this;
	}

	public final SdidRequest build() {
		// Constructor order is sdid, body, url, method.
		return new SdidRequest(sdid, body, url, method);
	}
}
