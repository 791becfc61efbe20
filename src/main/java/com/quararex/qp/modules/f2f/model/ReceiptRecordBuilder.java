/*
 * Collects ReceiptRecord values through chained setters and passes them to the constructor in
 * build, which makes a new record on each call; unset strings and type stay null.
 */
package com.quararex.qp.modules.f2f.model;

public final class ReceiptRecordBuilder {
    private String avatarUrl;
    private String nickname;
    private String phone;
    private String amount;
    private String payTime;
    /**
     * -1 marks a record with no contact id; ReceiptPersonView only loads a contact photo when id
     * is positive.
     */
    private long id = -1;
    private ReceiptType type;

    public ReceiptRecordBuilder setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public ReceiptRecordBuilder setType(ReceiptType type) {
        this.type = type;
        return this;
    }

    public ReceiptRecordBuilder setId(long id) {
        this.id = id;
        return this;
    }

    public ReceiptRecordBuilder setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public ReceiptRecordBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ReceiptRecordBuilder setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public ReceiptRecordBuilder setPayTime(String payTime) {
        this.payTime = payTime;
        return this;
    }

    public ReceiptRecord build() {
        return new ReceiptRecord(avatarUrl, nickname, phone, amount, payTime, id,type);
    }
}
