/*
 * A Parcelable record of a message id, reply id, code, sender address and extra text. Its two
 * from-helpers split the sender address into an account part and a resource part. Only mid,
 * replyTo, code and from go through the parcel, so extra comes back as its empty default after a
 * round trip.
 */
package com.quararex.youni.network;

import android.os.Parcel;
import android.os.Parcelable;

public class XIQ extends NetworkStub implements Parcelable {
	private String mid = "";
	private String replyTo = "";
	private String code = "";
	private String from = "";
	private String extra = "";
	
	/**
	 * replyTo starts equal to the message id; no setter changes either.
	 */
	public XIQ(String msgid) {
		mid = msgid;
		replyTo = msgid;
	}
	
	public final void setCode(String code) {
		this.code = code;
	}
	
	public final String getCode() {
		return code;
	}
	
	public final void setExtra(String extra) {
		this.extra = extra;
	}
	
	public final String getExtra() {
		return extra;
	}
	
	public final void setFrom(String from) {
		this.from = from;
	}
	
	/**
	 * Returns the text before the first '@', e.g. "user@host/phone" gives "user"; an address with
	 * no '@' is returned whole, and a null or empty address gives null.
	 */
	public final String getFromAccount() {
		String fromAccount = "";
		if (from == null || "".equals(from)) {
			fromAccount = null;
		} else {
			int index = from.indexOf("@");
			if (index == -1) {
				fromAccount = from;
			} else {
				fromAccount = from.substring(0, index);
			}
		}
		return fromAccount;
	}
	
	/**
	 * Returns the text after the last '/', e.g. "user@host/phone" gives "phone"; no slash, a
	 * trailing slash or a null or empty address gives null.
	 */
	public final String getFromResource() {
		String fromResource = "";
		if (from == null || "".equals(from)) {
			fromResource = null;
		} else {
			int index = from.lastIndexOf("/");
			if (index == -1 || index == from.length() - 1) {
				fromResource = null;
			} else {
				fromResource = from.substring(index + 1);
			}
		}
		return fromResource;
	}
	
	public String toString() {
		String still = "";
		still += "Mid = " + mid;
		still += " Replyto = " + replyTo;
		still += " Code = " + code;
		still += " From = " + from;
		return still;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The fields are written in the same order the Parcel constructor reads them; extra is not
	 * written.
	 */
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(mid);
		parcel.writeString(replyTo);
		parcel.writeString(code);
		parcel.writeString(from);
	}
	
    public static final Parcelable.Creator<XIQ> CREATOR
            = new Parcelable.Creator<XIQ>() {
        public XIQ createFromParcel(Parcel parcel) {
            return new XIQ(parcel);
        }

        public XIQ[] newArray(int size) {
            return new XIQ[size];
        }
    };
    
    private XIQ(Parcel parcel) {
    	mid = parcel.readString();
    	replyTo = parcel.readString();
    	code = parcel.readString();
    	from = parcel.readString();
    }
}
