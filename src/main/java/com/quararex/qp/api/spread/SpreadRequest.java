/*
 * HTTP request for the red-packet endpoints: the phone goes into the query string and the
 * parameter map is sent as a URL-encoded form body.
 */
package com.quararex.qp.api.spread;

import com.quararex.qp.api.http.HttpRequest;
import com.quararex.qp.api.http.HttpResult;
import com.quararex.qp.api.http.JsonResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public final class SpreadRequest extends HttpRequest {
	private final String phone;
	private final String baseUrl;
	private Map<String, Object> params;

	public SpreadRequest(String url, String method, String phone,
			HashMap<String, Object> params) {
		this.method = method;
		this.phone = phone;
		this.baseUrl = url;
		this.params = params;
	}

	@Override
	public final String getUrl() {
		// phone is appended as given, so callers URL-encode it first; for example, base "/a" with
		// phone "123" gives "/a?phone=123".
		return baseUrl + "?phone=" + phone;
	}

	@Override
	public final HttpEntity getBody() throws Exception {
		List<NameValuePair> paramList = toNameValuePairs(params);
		return new UrlEncodedFormEntity(paramList);
	}

	@Override
	public final HttpResult createErrorResult(int statusCode) {
		// Status codes treated as errors produce a JsonResult built from just the status code.
		return new JsonResult(statusCode);
	}
}
