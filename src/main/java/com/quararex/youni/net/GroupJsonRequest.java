/*
 * Builds the query for sending group JSON: parameters from ApiRequests.getSignedParams, then phone
 * and groupJson, each URL-encoded. setGroupJson must run before buildQuery, because encoding null
 * throws NullPointerException.
 */
package com.quararex.youni.net;

import java.net.URLEncoder;

public final class GroupJsonRequest extends ApiMessage {

    /** phone */
    private String phone;
    private String groupJson;

    /**
     * 构造方法
     * 
     * @param phone
     *            手机号
     */
    public GroupJsonRequest(String phone) {
        this.phone = phone;
    }

    public final void setGroupJson(String groupJson){
        this.groupJson = groupJson;
    }

    /** {@inheritDoc} */
    @Override
    public final String buildQuery() {

        String params = ApiRequests.getSignedParams();
        StringBuilder sb = new StringBuilder();
        sb.append(params);
        sb.append("&phone=").append(URLEncoder.encode(phone));
        sb.append("&groupJson=").append(URLEncoder.encode(groupJson));
        return sb.toString();
    }

}
