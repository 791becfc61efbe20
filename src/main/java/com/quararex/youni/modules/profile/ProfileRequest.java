/*
 * Builds a form-encoded POST request for a profile. A signed query string goes in the URL, and the
 * body, built in getPath, carries the mobile number.
 */
package com.quararex.youni.modules.profile;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.RequestDispatcher;

import java.net.URLEncoder;

public class ProfileRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;

	private String mobile;

	public static ProfileRequest forMobile(String mobile) {
		ProfileRequest req = new ProfileRequest();
		req.setMethod("POST");
		req.setContentType("application/x-www-form-urlencoded");
		req.mobile = mobile;

		String queryStr = RequestDispatcher.buildSignedQuery();

		req.setUrl("http://api.example/user/getProfile.do?" + queryStr);

		return req;
	}

	@Override
	public final String getPath() {
		StringBuffer buf = new StringBuffer();
		// A null or empty mobile gives an empty body. Otherwise "+86 123" becomes
		// "mobile=%2B86+123&updateTime=0", using the platform default charset of
		// URLEncoder.encode(String).
		if (!TextUtils.isEmpty(mobile)) {
			buf.append("mobile=").append(URLEncoder.encode(mobile));
			buf.append("&updateTime=0");
		}
		
		return buf.toString();
	}
}
