/*
 * Carries one form-encoded bill request. The URL is the endpoint with the phone added as a query
 * parameter, and the body is the parameter map.
 */
package com.quararex.qp.api.order;

import com.quararex.qp.api.http.HttpRequest;
import com.quararex.qp.api.http.HttpResult;
import com.quararex.qp.api.http.JsonResult;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillOrderRequest extends HttpRequest {

	private final String phone;
	private final String url;
	private Map<String, Object> params;

	public BillOrderRequest(String url, String method,
			String phone, HashMap params) {
		this.method = method;
		this.phone = phone;
		this.url = url;
		this.params = params;
	}

	@Override
	public final HttpResult createErrorResult(int statusCode) {
		return new JsonResult(statusCode);
	}

	/**
	 * The phone is appended as given, so callers pass it already URL-encoded.
	 */
	@Override
	public final String getUrl() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.url);
		builder.append("?phone=");
		builder.append(this.phone);
		return builder.toString();
	}

	@Override
	public final HttpEntity getBody() throws Exception {
		// toNameValuePairs, inherited from HttpRequest, turns the map into pairs.
		// UrlEncodedFormEntity then encodes them with its default charset.
		List pairs = toNameValuePairs(this.params);
		return new UrlEncodedFormEntity(pairs);
	}

}
