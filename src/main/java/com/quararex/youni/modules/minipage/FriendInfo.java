package com.quararex.youni.modules.minipage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend shown on the personal page: name, phone number, avatar url and local contact id. It is
 * handed between screens in an intent, so it is Parcelable.
 */
public class FriendInfo implements Parcelable {

	public String name;
	public String phone;
	public String headUrl;
	public long contactId;

	public FriendInfo(String name, String phone, long contactId) {
		this.name = name;
		this.phone = phone;
		this.contactId = contactId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(headUrl);
		dest.writeLong(contactId);
	}

	public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() {
		@Override
		public FriendInfo createFromParcel(Parcel source) {
			FriendInfo info = new FriendInfo(source.readString(), source.readString(), 0);
			info.headUrl = source.readString();
			info.contactId = source.readLong();
			return info;
		}

		@Override
		public FriendInfo[] newArray(int size) {
			return new FriendInfo[size];
		}
	};
}
