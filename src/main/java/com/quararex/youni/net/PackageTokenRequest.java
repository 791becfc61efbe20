/*
 * Builds a request URL from the base URL followed by &v=1.0.0, &token= and &pkgId=. Values are
 * appended without encoding, and an unset one appears as null.
 */
package com.quararex.youni.net;

public final class PackageTokenRequest extends ApiMessage {
	private String pkgId;
	private String token;
	private String baseUrl;
	
	public PackageTokenRequest(String pkgId) {
		this.pkgId = pkgId;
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
			 .append("&pkgId=").append(pkgId);
		return query.toString();
	}
}
