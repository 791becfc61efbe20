/*
 * Holds one money transfer message: its two numbers, amount text, content, state fields, cash
 * style and an optional linked MessageItem. The type value, ready flag and label are read from
 * that MessageItem and fall back to 0, false or null without it. setContent and isDisplayable
 * decide whether the record is shown to the user. copyFrom copies the transfer fields from another
 * record.
 */
package com.quararex.qp.modules.sendmoney;

import android.os.Parcel;
import android.os.Parcelable;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.utils.AccountUtils;

import java.lang.ref.WeakReference;

/**
 * Only the string and int fields are parcelled. message, item, the load task, enabled and isNew
 * are not, so after unparcelling enabled and isNew are true and the rest are null.
 */
public class MoneyMsgRecord implements Parcelable {

    /**
     * Held weakly, so the record does not keep the task alive.
     */
    private WeakReference<MoneyMsgBinder.RecordLoadTask> listenerRef;

    public static final Parcelable.Creator<MoneyMsgRecord> CREATOR = new Parcelable.Creator<MoneyMsgRecord>() {

        @Override
        public final MoneyMsgRecord createFromParcel(Parcel in) {
            return new MoneyMsgRecord(in);
        }

        @Override
        public final MoneyMsgRecord[] newArray(int size) {
            return new MoneyMsgRecord[size];
        }
    };

    public MessageItem message;

    public String senderNumber;

    public String receiverNumber;

    public String payload;

    public String amountText;

    public int state;

    // 消息内容
    public String content;

    // 子消息类型
    public int kind;

    // 是否启用
    public boolean enabled = true;

    public int status;

    public CashStyle item;

    public String serial;

    // 现金样式编号
    public int cashId;

    // 是否新消息（分享前）
    public boolean isNew = true;

    public MoneyMsgRecord() {
        super();
    }

    private MoneyMsgRecord(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, and any change must be
        // made to both.
        senderNumber = in.readString();
        receiverNumber = in.readString();
        payload = in.readString();
        amountText = in.readString();
        state = in.readInt();
        content = in.readString();
        kind = in.readInt();
        status = in.readInt();
        serial = in.readString();
        cashId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(senderNumber);
        parcel.writeString(receiverNumber);
        parcel.writeString(payload);
        parcel.writeString(amountText);
        parcel.writeInt(state);
        parcel.writeString(content);
        parcel.writeInt(kind);
        parcel.writeInt(status);
        parcel.writeString(serial);
        parcel.writeInt(cashId);
    }
    
    public final int getTypeValue() {
        return message == null ? 0 : message.boxId;
    }
    
    public final boolean isReady() {
        return message == null ? false : message.isGroup;
    }
    
    public final String getLabel() {
        return message == null ? null : message.getSubject();
    }

    public final void setContent(String content) {
        // A 12-character value carries a leading flag character that is stripped. With 'n' the
        // record is also disabled, and enabled is never set back to true here. Other lengths are
        // stored as given, and null throws at length().
        if (content.length() == 12) {
            if (content.charAt(0) == 'n') {
                enabled = false;
            }
            this.content = content.substring(1);
        } else {
            this.content = content;
        }
    }

    // 他人的交易消息
    public final boolean isForeignMessage() {
        // Foreign means neither the sender nor the receiver matches the normalized own number. It
        // is false whenever either number is null.
        if (senderNumber != null && receiverNumber != null) {
            final String selfPhoneNum = AccountUtils.normalizeNumber(
                    AccountUtils.getSelfPhoneNumber());
            return !AccountUtils.normalizeNumber(senderNumber).equals(selfPhoneNum)
                    && !AccountUtils.normalizeNumber(receiverNumber).equals(selfPhoneNum);
        }
        return false;
    }

    //是否显示消息
    public final boolean isDisplayable() {
        // Shown only with amount text, when enabled, not foreign, not status 1, and when the
        // sender is the user, either by exact match or through AccountUtils.isSelfNumber.
        if (amountText != null && enabled) {
            if (!isForeignMessage() && senderNumber != null) {
                return status != 1 && (senderNumber.equals(SendMoneyHelper.getSelfMobileNumber())
                        || AccountUtils.isSelfNumber(senderNumber));
            }
        }
        return false;
    }

    public final void copyFrom(MoneyMsgRecord other) {
        // A null source changes nothing. content, message, enabled and isNew are left as they are,
        // and item is shared rather than copied.
        if (other != null) {
            senderNumber = other.senderNumber;
            receiverNumber = other.receiverNumber;
            payload = other.payload;
            amountText = other.amountText;
            state = other.state;
            kind = other.kind;
            item = other.item;
            status = other.status;
            serial = other.serial;
            cashId = other.cashId;
        }
    }

    public final void setLoadTask(MoneyMsgBinder.RecordLoadTask listener) {
        // Held weakly so the record does not keep the task alive. getLoadTask may then return
        // null.
        listenerRef = new WeakReference<MoneyMsgBinder.RecordLoadTask>(listener);
    }

    public final MoneyMsgBinder.RecordLoadTask getLoadTask() {
        // Null when no task was set or the task has been garbage collected.
        return listenerRef != null ? listenerRef.get() : null;
    }

}
