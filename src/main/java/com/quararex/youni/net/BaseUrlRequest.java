/*
 * Builds a query from the parameters returned by ApiRequests.getSignedParams, followed by the
 * value sent as phone, URL-encoded with the platform default charset.
 */
package com.quararex.youni.net;

import java.net.URLEncoder;

public final class BaseUrlRequest extends ApiMessage {

    /** value */
    private String value;
    
    /**
     * 构造方法
     */
    public BaseUrlRequest(String value) {
        this.value = value;
    }

    /** {@inheritDoc} */
    @Override
    public final String buildQuery() {
        String params = ApiRequests.getSignedParams();
        return "" + params + "&phone=" + URLEncoder.encode(value);
    }

}
