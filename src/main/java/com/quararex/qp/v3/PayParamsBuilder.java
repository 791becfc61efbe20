/*
 * Collects app id, order number and extra through chained setters that each return the same
 * builder, then builds a PayParams from them.
 */
package com.quararex.qp.v3;

public final class PayParamsBuilder {
    private String appId;
    private String extra;
    private String orderNo;

    public final PayParamsBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public final PayParamsBuilder setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public final PayParamsBuilder setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * Fields never set are passed as null, and each call makes a new PayParams from the current
     * values.
     */
    public final PayParams build() {
        return new PayParams(appId, extra, orderNo);
    }
}
