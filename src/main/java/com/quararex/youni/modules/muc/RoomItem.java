package com.quararex.youni.modules.muc;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;

import java.io.Serializable;

public class RoomItem implements Parcelable, Serializable {

    private static final long serialVersionUID = -6701786865814818277L;

    /**
     * Projection whose order matches the indexes read in loadFromCursor; a cursor from any other
     * projection would fill the wrong fields.
     */
    public final static String[] COLUMNS = { "_id", "room_jid", "subject",
            "owner", "occupants", "max_users", "msg_remind", "status",
            "ui_update_time", "create_time", "e_d1", "public_room",
            "owner_check", "room_des" };

    public long id;

    public String roomJid;

    public String subject;

    public String owner;

    /**
     * Stored inverted: a msg_remind column value of 0 and a parcel byte of 0 both mean reminders
     * are on.
     */
    public boolean remindEnabled = true;

    public int status = 0;

    private String occupants; // 分号;分隔

    public int maxUsers;

    public long updateTime;

    public long createTime;

    public int publicRoom = 1; // 0:私有群, 1:公开群

    public int ownerCheck = 1; // 0: 邀请加入不需要群主验证 1: 邀请加入需要群主验证

    public int extraFlag = 0;

    public String extraData;

    public String description;

    /**
     * Split cache of occupants, built on first use by getOccupantList and dropped by setOccupants.
     */
    private String[] occupantList;

    public RoomItem() {
    }

    public final void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        roomJid = cursor.getString(1);
        subject = cursor.getString(2);
        owner = cursor.getString(3);
        occupants = cursor.getString(4);
        maxUsers = cursor.getInt(5);
        // A column value of 0 enables reminders; any other value turns them off.
        remindEnabled = cursor.getInt(6) == 0;
        status = cursor.getInt(7);
        updateTime = cursor.getLong(8);
        createTime = cursor.getLong(9);
        // Index 10 is the e_d1 column.
        extraData = cursor.getString(10);

        publicRoom = cursor.getInt(11);
        ownerCheck = cursor.getInt(12);
        description = cursor.getString(13);
    }

    public final String[] getOccupantList() {
        // Splits once and caches; for example "111;222" gives two entries on every later call
        // until setOccupants resets the cache.
        if (occupantList == null && occupants != null) {
            occupantList = occupants.split(";");
        }
        return occupantList;
    }

    /**
     * Zero when occupants is null.
     */
    public final int getOccupantCount() {
        String[] users = getOccupantList();
        return users == null ? 0 : users.length;
    }

    public final void setOccupants(String occupants) {
        this.occupants = occupants;
        occupantList = null;
    }

    public final String getOccupants() {
        return occupants;
    }

    /**
     * Each entry is compared with userId through AccountUtils.isSameNumber, so matching follows
     * that method's number rules rather than string equality.
     */
    public final boolean containsUser(String userId) {
        String[] userIds = getOccupantList();
        if (userIds == null || userIds.length == 0) {
            return false;
        }
        for (String id : userIds) {
            if (AccountUtils.isSameNumber(userId, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the default room name string when subject is null or empty;
     * getDisplayNameOrNoName uses a different fallback string.
     */
    public final String getDisplayName(Context context) {
        if (subject != null && subject.length() != 0) {
            return subject;
        }
        return context.getString(R.string.room_name_default);
    }

    public final String getDisplayNameOrNoName(Context context) {
        if (subject != null && subject.length() != 0) {
            return subject;
        }
        return context.getString(R.string.muc_name_is_empty);
    }

    /**
     * Not clamped: maxUsers 50 with occupants "111;222" gives 48, while maxUsers 0 with the same
     * occupants gives -2.
     */
    public final int getAvailableSlots() {
        int availableSlots = maxUsers - getOccupantCount();
        return availableSlots;
    }

    // ////////////////////////////////////用来保存成员信息实体
    public static final class MemberInfo {

        public long memberId;

        public String nickname;

        public String name;

        public String department;

        public String phone;

        public String avatarUrl;

        public boolean admin;

        public final String getName() {
            return name;
        }

        public final String getNickname() {
            return nickname;
        }

        public final String getDisplayName() {
            return getShortDisplay();
        }

        /**
         * Prefers name, then nickname, then phone; when the chosen name is itself the phone number
         * by PhoneNumberUtils.compare and the phone has more than four characters, only its last
         * four show, e.g. name and phone both "5550001234" give "1234".
         */
        public final String getShortDisplay() {
            if (!TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(phone)
                        && PhoneNumberUtils.compare(phone, name)
                        && phone.length() > 4) {
                    return phone.substring(phone.length() - 4);
                }
                return name;
            } else if (!TextUtils.isEmpty(nickname)) {
                if (!TextUtils.isEmpty(phone)
                        && PhoneNumberUtils.compare(phone, nickname)
                        && phone.length() > 4) {
                    return phone.substring(phone.length() - 4);
                }
                return nickname;
            } else {
                return phone.length() > 4 ? phone.substring(phone.length() - 4)
                        : phone;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id and createTime are not written, so a RoomItem read back from a parcel has both at 0;
        // extraFlag is carried even though loadFromCursor never sets it.
        dest.writeString(roomJid);
        dest.writeString(subject);
        dest.writeString(owner);
        dest.writeString(occupants);
        dest.writeInt(maxUsers);
        // Byte 0 means reminders on, the same inversion as the msg_remind column.
        dest.writeByte((byte) (remindEnabled ? 0 : 1));
        dest.writeInt(status);
        dest.writeLong(updateTime);
        dest.writeInt(extraFlag);
        dest.writeString(extraData);
        dest.writeInt(publicRoom);
        dest.writeInt(ownerCheck);
        dest.writeString(description);
    }

    /**
     * Reads the thirteen values in writeToParcel's order; the two must change together.
     */
    private RoomItem(Parcel in) {
        roomJid = in.readString();
        subject = in.readString();
        owner = in.readString();
        occupants = in.readString();
        maxUsers = in.readInt();
        remindEnabled = in.readByte() == 0;
        status = in.readInt();
        updateTime = in.readLong();
        extraFlag = in.readInt();
        extraData = in.readString();
        publicRoom = in.readInt();
        ownerCheck = in.readInt();
        description = in.readString();
    }

    public static final Parcelable.Creator<RoomItem> CREATOR = new Parcelable.Creator<RoomItem>() {

        public RoomItem createFromParcel(Parcel in) {
            return new RoomItem(in);
        }

        public RoomItem[] newArray(int size) {
            return new RoomItem[size];
        }
    };
}
