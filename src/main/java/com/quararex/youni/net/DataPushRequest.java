/*
 * Builds a push query: parameters from ApiRequests.getSignedParams, then phone and data, each
 * URL-encoded with the default charset. Call setData first, since URLEncoder.encode throws on
 * null.
 */
package com.quararex.youni.net;

import java.net.URLEncoder;

public final class DataPushRequest extends ApiMessage {

    /** phone */
    private String phone;
    private String data;

    /**
     * 构造方法
     * 
     * @param phone
     *            手机号
     */
    public DataPushRequest(String phone) {
        this.phone = phone;
    }

    public final void setData(String data){
        this.data = data;
    }

    /** {@inheritDoc} */
    @Override
    public final String buildQuery() {
        String params = ApiRequests.getSignedParams();
        StringBuilder sb = new StringBuilder();
        sb.append(params);		
		// Each added parameter starts with & because it follows the shared parameter string.
		sb.append("&phone=").append(URLEncoder.encode(phone));
        sb.append("&data=").append(URLEncoder.encode(data));
		return sb.toString();
    }

}
