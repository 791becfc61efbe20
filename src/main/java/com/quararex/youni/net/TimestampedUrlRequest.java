/*
 * Builds a request URL from the base URL plus &v=1.0.0, &token= and &timestamp=. Set the values
 * first, since unset strings append as null and an unset timestamp appends as 0.
 */
package com.quararex.youni.net;

public final class TimestampedUrlRequest extends ApiMessage {
	private long timestamp;
	private String token;
	private String baseUrl;

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	@Override
	public final String buildQuery() {
		StringBuffer query = new StringBuffer();
		query.append(baseUrl).append("&v=1.0.0")
			 .append("&token=").append(token)
			 .append("&timestamp=").append(timestamp);
		return query.toString();
	}
}
