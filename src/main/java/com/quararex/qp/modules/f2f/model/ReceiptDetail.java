/*
 * Serializable holder for one receipt's details, filled in one step by the constructor, which
 * ReceiptDetailBuilder calls; all fields are public and can be changed afterwards.
 */
package com.quararex.qp.modules.f2f.model;

import com.quararex.qp.api.spread.params.PresentationType;
import com.quararex.qp.v2.model.ContentType;

import java.io.Serializable;

/**
 * 收款详细信息bean
 */
public final class ReceiptDetail implements Serializable {
    public String userId;
    public String nickname;
    public String avatarUrl;
    public ContentType contact;
    public PresentationType spreadInfo;
    public String amount;
    public int count;
    public String remark;
    public String payTime;
    public long timestamp;
    /**
     * NEAR or CONTACT; its toString gives the numeric code, not the name.
     */
    public ReceiptType type;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public ReceiptDetail(String userId, String nickname, String avatarUrl, ContentType contact,
            PresentationType spreadInfo, String amount, int count, String remark, String payTime,
            long timestamp, ReceiptType type) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.contact = contact;
        this.spreadInfo = spreadInfo;
        this.amount = amount;
        this.count = count;
        this.remark = remark;
        this.payTime = payTime;
        this.timestamp = timestamp;
        this.type=type;
    }

}
