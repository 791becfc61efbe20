/*
 * Holds one buyer entry of a sale, with name, phone and pay time read from a JSON object, and
 * orders entries newest first.
 */
package com.quararex.qp.modules.transaction;

import java.io.Serializable;

import org.json.JSONObject;

public final class PurchaseRecord implements Serializable, Comparable {
    // 购买或者购买者的名字
    public String name;
    // 购买或者购买者的手机号码
    public String phone;
    // 支付时间
    public long payTime;

    @Override
    public int compareTo(Object another) {
        PurchaseRecord anotherR = (PurchaseRecord) another;
        // Sorting gives descending payTime: a later payTime compares as smaller, so 200 sorts
        // before 100. A null argument yields -2.
        int result = -2;
        if (anotherR != null) {
            if (anotherR.payTime < payTime) {
                result = -1;
            } else if (anotherR.payTime == payTime) {
                result = 0;
            } else {
                result = 1;
            }
        }
        return result;
    }

    public PurchaseRecord() {
    }

    public PurchaseRecord(JSONObject record) {
        this.name = record.optString("name");
        this.phone = record.optString("phone");
        this.payTime = record.optLong("payTime");
    }

}
