/*
 * A Parcelable status record with public status, type and text fields. writeToParcel and the
 * Parcel constructor must handle these fields in the same order.
 */
package com.quararex.youni.network;

import android.os.Parcel;
import android.os.Parcelable;

public class UserStatusInfo implements Parcelable {

	/**
	 * One shared instance with status 1; its public fields are mutable, so any change shows
	 * everywhere it is used.
	 */
	public static final UserStatusInfo DEFAULT_STATUS = new UserStatusInfo(1);
    
    public int status;
    
    public int type;
    
    public String text;
    
    public UserStatusInfo() {
        
    }
    
    UserStatusInfo(int status) {
        this.status = status;
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Order must stay status, type, text to match the private Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeInt(type);
        out.writeString(text);
    }

	public static final Parcelable.Creator<UserStatusInfo> CREATOR = new Parcelable.Creator<UserStatusInfo>() {
		public final UserStatusInfo createFromParcel(Parcel in) {
			return new UserStatusInfo(in);
		}

		public final UserStatusInfo[] newArray(int size) {
			return new UserStatusInfo[size];
		}
	};
    
    private UserStatusInfo(Parcel in) {
        status = in.readInt();
        type = in.readInt();
        text = in.readString();
    }
}
