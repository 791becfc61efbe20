/*
 * Builds a ReceiptDetail from chained setters. build passes the current field values to the
 * constructor and makes a new object on each call.
 */
package com.quararex.qp.modules.f2f.model;

import com.quararex.qp.api.spread.params.PresentationType;
import com.quararex.qp.v2.model.ContentType;

public final class ReceiptDetailBuilder {

    private String userId;
    private ReceiptType type;
    private String nickname;
    private String avatarUrl;
    private ContentType contact;
    private PresentationType spreadInfo;
    private String amount;
    private int count;
    private String remark;
    private String payTime;
    private long timestamp;

    public ReceiptDetailBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ReceiptDetailBuilder setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public ReceiptDetailBuilder setContact(ContentType contact) {
        this.contact = contact;
        return this;
    }

    public ReceiptDetailBuilder setSpreadInfo(PresentationType spreadInfo) {
        this.spreadInfo = spreadInfo;
        return this;
    }

    /**
     * Only userId, nickname, contact, spreadInfo and type have setters. So avatarUrl, amount,
     * remark and payTime are always null in the result, and count and timestamp are 0.
     */
    public ReceiptDetail build() {
        return new ReceiptDetail(userId, nickname, avatarUrl, contact, spreadInfo, amount, count,
                remark, payTime, timestamp,type);
    }

    public ReceiptDetailBuilder setType(ReceiptType type) {
        this.type=type;
        return this;
    }

}
