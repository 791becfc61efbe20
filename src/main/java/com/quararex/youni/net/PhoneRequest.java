/*
 * Builds a query of the parameters from ApiRequests.getSignedParams plus the phone number,
 * URL-encoded with the platform default charset. A null phone makes encoding throw.
 */
package com.quararex.youni.net;

import java.net.URLEncoder;

public final class PhoneRequest extends ApiMessage {

	/** 手机号 */
	private String phone;

	/**
	 * 构造方法
	 * 
	 * @param phone
	 *            手机号
	 */
	public PhoneRequest(String phone) {
		this.phone = phone;
	}

	/** {@inheritDoc} */
	@Override
	public final String buildQuery() {
		String params = ApiRequests.getSignedParams();
		StringBuilder sb = new StringBuilder();
		sb.append(params);		
		sb.append("&phone=").append(URLEncoder.encode(phone));
		return sb.toString();
	}

}
