/*
 * Builds the token query: parameters from ApiRequests.getSignedParams, then a fixed token=true
 * flag, then mobile appended as given without URL encoding.
 */
package com.quararex.youni.net;

public final class TokenRequest extends ApiMessage {

    /** 手机号 */
    private String mobile;

    /**
     * 构造方法
     * 
     * @param mobile
     *            手机号
     */
    public TokenRequest(String mobile) {
        this.mobile = mobile;
    }

    /** {@inheritDoc} */
    @Override
    public final String buildQuery() {
        String params = ApiRequests.getSignedParams();
        String phoneParam = "&mobile=" + mobile;
        // For mobile 123 the tail of the query is &token=true&mobile=123.
        return params + "&token=true" + phoneParam;
    }

}
