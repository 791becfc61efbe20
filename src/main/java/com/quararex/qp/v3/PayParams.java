/*
 * Holder for app id, extra and order number, created only inside the package, for example by
 * PayParamsBuilder.
 */
package com.quararex.qp.v3;

public final class PayParams {
    public String appId;
    public String extra;
    public String orderNo;

    protected PayParams(String appId, String extra, String orderNo) {
        this.appId = appId;
        this.extra = extra;
        this.orderNo = orderNo;
    }
}
