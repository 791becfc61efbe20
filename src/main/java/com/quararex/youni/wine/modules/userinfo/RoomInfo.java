/*
 * Holds one chat room's details, read from a server JSON object, and carries them between
 * components as a Parcelable. JSON booleans are stored as 0 or 1 ints so they can go through
 * writeInt. writeToParcel and CREATOR must use the same field order and types.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfo implements Parcelable {
	private String roomName;
	private String roomJid;
	private String ownerName;
	private String image;
	private String desc;
	private long createTime;
	private int memberCount;
	private int isPublic;
	private int needCheck;
	private int isMember;
	private int memberMax;
	private String ownerSdid;
	private String ownerPhone;
	private String ownerAvatar;
	
	public RoomInfo(){}
	
	/**
	 * Fields are read in order, and the first missing or wrongly typed key silently ends parsing.
	 * That field and all after it keep their defaults (null or 0); for example a missing
	 * "roomDesc" leaves desc, createTime and everything after unset.
	 */
	public RoomInfo(JSONObject jo){
		try {
			this.roomName = jo.getString("roomName");
			this.roomJid = jo.getString("roomJID");
			this.ownerName = jo.getString("roomOwnerName");
			this.image = jo.getString("roomImage");
			this.desc = jo.getString("roomDesc");
			this.createTime = jo.getLong("roomCreateTime");
			this.memberCount = jo.getInt("roomMemberCount");
			// true is stored as 1 and false as 0; the same holds for needCheck and isMember.
			this.isPublic = (jo.getBoolean("roomPublic"))? 1 : 0;
			this.needCheck = (jo.getBoolean("roomNeedCheck"))? 1 : 0;
			this.isMember = (jo.getBoolean("member"))? 1 : 0;
			this.memberMax = jo.getInt("roomMemberMax");
			this.ownerSdid = jo.getString("roomOwnerSdid");
			this.ownerPhone = jo.getString("roomOwnerPhone");
			this.ownerAvatar = jo.getString("roomOwnerAvatar");
		} catch (JSONException e) {
		}
	}
	
	public final String getRoomName() {
		return roomName;
	}

	public final String getRoomJid() {
		return roomJid;
	}

	public final String getOwnerName() {
		return ownerName;
	}
	
	public final int getMemberCount() {
		return memberCount;
	}
	
	public final String getImage() {
		return image;
	}

	@Override
	public int describeContents() {
		// The parcel carries no file descriptors, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout: five strings, one long, five ints, then three strings.
		dest.writeString(roomName);
		dest.writeString(roomJid);
		dest.writeString(ownerName);
		dest.writeString(image);
		dest.writeString(desc);
		dest.writeLong(createTime);
		dest.writeInt(memberCount);
		dest.writeInt(isPublic);
		dest.writeInt(needCheck);
		dest.writeInt(isMember);
		dest.writeInt(memberMax);
		dest.writeString(ownerSdid);
		dest.writeString(ownerPhone);
		dest.writeString(ownerAvatar);
	}
	
	public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>(){

		@Override
		public RoomInfo createFromParcel(Parcel source) {
			// Starts from the no-argument constructor and reads in exactly the order writeToParcel
			// wrote; any mismatch would shift every later field.
			RoomInfo ri = new RoomInfo();
			ri.roomName = source.readString();
			ri.roomJid = source.readString();
			ri.ownerName = source.readString();
			ri.image = source.readString();
			ri.desc = source.readString();
			
			ri.createTime = source.readLong();
			ri.memberCount = source.readInt();
			ri.isPublic = source.readInt();
			ri.needCheck = source.readInt();
			ri.isMember = source.readInt();
			ri.memberMax = source.readInt();
			ri.ownerSdid = source.readString();
			ri.ownerPhone = source.readString();
			ri.ownerAvatar = source.readString();
			return ri;
		}

		@Override
		public RoomInfo[] newArray(int size) {
			return new RoomInfo[size];
		}
	};

}
