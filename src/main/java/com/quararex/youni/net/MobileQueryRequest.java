package com.quararex.youni.net;

import android.text.TextUtils;

import java.net.URLEncoder;

/**
 * 手机查询请求
 */
public class MobileQueryRequest extends ApiMessage {

	private String mobile;

	public MobileQueryRequest(String phoneNubmer) {
		mobile = phoneNubmer;
	}

	@Override
	public String buildQuery() {
		StringBuffer buffer = new StringBuffer();
		// With no mobile number the query is empty; updateTime is always sent as 0.
		if (!TextUtils.isEmpty(mobile)) {
			buffer.append("mobile=").append(URLEncoder.encode(mobile));
			buffer.append("&updateTime=").append("0");
		}
		return buffer.toString();
	}

}
