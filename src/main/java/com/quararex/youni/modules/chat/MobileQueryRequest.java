/*
 * Builds the query string for a lookup by mobile number. If mobile is null or empty, the path is
 * an empty string.
 */
package com.quararex.youni.modules.chat;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;

import java.net.URLEncoder;

public class MobileQueryRequest extends BaseRequest {
	
	private static final long serialVersionUID = 5586122243867335426L;

	private String mobile;

	@Override
	public final String getPath() {
		StringBuffer buffer = new StringBuffer();
		if (!TextUtils.isEmpty(mobile)) {
			// URLEncoder escapes reserved characters. For example, "+8613800000000" becomes
			// "mobile=%2B8613800000000&updateTime=0".
			buffer.append("mobile=").append(URLEncoder.encode(mobile));
			buffer.append("&updateTime=0");
		}
		return buffer.toString();
	}

	public MobileQueryRequest(String mobile) {
		this.mobile = mobile;
	}

}
