package com.quararex.youni.modules.muc;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RoomCard implements Parcelable {

    private String roomName;

    private String roomJid;

    private String ownerName;

    private String roomImage;

    private String roomDesc;

    private long createTime;

    private int memberCount;

    private int publicFlag; // 0:private 1:public

    private int needCheck; // 0:no 1:yes

    private int member; // 0:no

    private int memberMax;// 最大成员数

    private String ownerSdid;

    private String ownerPhone;

    private String ownerAvatar;

    public RoomCard() {
    }

    /**
     * A missing or wrongly typed key leaves only its own field empty, 0 or false; the other fields
     * are still read.
     */
    public RoomCard(JSONObject jo) {
        roomName = jo.optString("roomName");
        // The JSON key is spelled roomJID while the field is roomJid.
        roomJid = jo.optString("roomJID");
        ownerName = jo.optString("roomOwnerName");
        roomImage = jo.optString("roomImage");
        roomDesc = jo.optString("roomDesc");
        createTime = jo.optLong("roomCreateTime");
        memberCount = jo.optInt("roomMemberCount");

        // Each JSON boolean becomes 1 or 0; a missing key reads as false and so gives 0.
        publicFlag = jo.optBoolean("roomPublic") ? 1 : 0;
        needCheck = jo.optBoolean("roomNeedCheck") ? 1 : 0;
        member = jo.optBoolean("member") ? 1 : 0;
        memberMax = jo.optInt("roomMemberMax");

        ownerSdid = jo.optString("roomOwnerSdid");
        ownerPhone = jo.optString("roomOwnerPhone");
        ownerAvatar = jo.optString("roomOwnerAvatar");
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final String getRoomName() {
        return roomName;
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public final String getRoomJid() {
        return roomJid;
    }

    public final String getOwnerName() {
        return ownerName;
    }

    public final String getOwnerPhone() {
        return ownerPhone;
    }

    public final int getMemberCount() {
        return memberCount;
    }

    public final int getMemberMax() {
        return memberMax;
    }

    /**
     * Any positive stored value counts as membership; the JSON constructor only ever stores 0 or
     * 1.
     */
    public final boolean isMember() {
        return member > 0;
    }

    public final void setRoomImage(String roomImage) {
        this.roomImage = roomImage;
    }

    public final String getRoomImage() {
        return roomImage;
    }

    public final void setRoomDesc(String roomDesc) {
        this.roomDesc = roomDesc;
    }

    public final String getRoomDesc() {
        return roomDesc;
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final void setPublicFlag(int publicFlag) {
        this.publicFlag = publicFlag;
    }

    /**
     * Returns the stored int, 1 for a public room and 0 otherwise when built from JSON;
     * setPublicFlag can store any int.
     */
    public final int isPublic() {
        return publicFlag;
    }

    public final void setNeedCheck(int needCheck) {
        this.needCheck = needCheck;
    }

    public final int isNeedCheck() {
        return needCheck;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the read order in createFromParcel; a new field has to go at the
        // same position in both.
        dest.writeString(roomName);
        dest.writeString(roomJid);
        dest.writeString(ownerName);
        dest.writeString(roomImage);
        dest.writeString(roomDesc);
        dest.writeLong(createTime);
        dest.writeInt(memberCount);
        dest.writeInt(publicFlag);
        dest.writeInt(needCheck);
        dest.writeInt(member);
        dest.writeInt(memberMax);
        dest.writeString(ownerSdid);
        dest.writeString(ownerPhone);
        dest.writeString(ownerAvatar);
    }

    /**
     * Rebuilds a card field by field from a parcel made by writeToParcel; reading in any other
     * order would shift every later field.
     */
    public static final Parcelable.Creator<RoomCard> CREATOR = new Parcelable.Creator<RoomCard>() {
        public RoomCard createFromParcel(Parcel in) {
            RoomCard room = new RoomCard();
            room.roomName = in.readString();
            room.roomJid = in.readString();
            room.ownerName = in.readString();
            room.roomImage = in.readString();
            room.roomDesc = in.readString();
            room.createTime = in.readLong();
            room.memberCount = in.readInt();
            room.publicFlag = in.readInt();
            room.needCheck = in.readInt();
            room.member = in.readInt();
            room.memberMax = in.readInt();
            room.ownerSdid = in.readString();
            room.ownerPhone = in.readString();
            room.ownerAvatar = in.readString();
            return room;
        }

        public RoomCard[] newArray(int size) {
            return new RoomCard[size];
        }
    };
}
