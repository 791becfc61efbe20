package com.quararex.youni.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters sent as an application/x-www-form-urlencoded body, in the order they were added.
 */
public final class UrlEncodedParamsRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public final void addParam(String name, String value) {
		params.put(name, value);
	}

	@Override
	public final String buildQuery() {
		if (params.isEmpty()) {
			return null;
		}
		StringBuilder q = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (q.length() > 0) {
					q.append('&');
				}
				q.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return q.toString();
	}
}
