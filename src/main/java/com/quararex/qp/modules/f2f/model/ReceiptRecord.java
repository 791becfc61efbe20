/*
 * Row model for the receipt list, built directly or from a database cursor through
 * ReceiptRecordBuilder. The constructor works out the shown name and stores the other values as
 * given.
 */
package com.quararex.qp.modules.f2f.model;

import android.database.Cursor;

import com.quararex.qp.facepay.FacePayUtils;
import com.quararex.qp.api3.DeviceInfo;

import java.io.Serializable;

/**
 * 用于展示收款人列表的数据项
 */
public final class ReceiptRecord implements Serializable {

    /**
     * Column order matters: fromCursor reads nick, phone, head_url, money and pay_time by indices
     * 1 to 5.
     */
    public static final String[] PROJECTION = {
            "_id",
            "nick",
            "phone",
            "head_url",
            "money", "pay_time",
            "read"
    };

    public String avatarUrl;

    public String name;
    public String phone;

    public String amount;
    public String payTime;
    public long id;
    public ReceiptType type;

    public ReceiptRecord(String avatarUrl, String nickname, String phone, String amount,
            String payTime, long id, ReceiptType type) {
        this.avatarUrl = avatarUrl;
        this.type = type;
        String displayName = FacePayUtils.resolveDisplayName(nickname, phone);
        // When resolveDisplayName returns the phone itself, the name is left empty so the card
        // does not show the number twice.
        this.name = displayName.equals(phone) ? "" : displayName;
        this.phone = phone;
        this.amount = amount;

        this.payTime = payTime;
        this.id = id;
    }

    public static final String[] ID_PROJECTION = {
        "_id"
    };

    /**
     * Expects a cursor queried with PROJECTION and positioned on a row; _id and read are not read,
     * so id stays -1 and type stays null.
     */
    public static ReceiptRecord fromCursor(Cursor cursor) {
        return new ReceiptRecordBuilder().setNickname(cursor.getString(1))
                .setPhone(cursor.getString(2)).setAvatarUrl(cursor.getString(3))
                .setAmount(cursor.getString(4))
                .setPayTime(DeviceInfo.formatDateTime(cursor.getLong(5))).build();

    }
}
