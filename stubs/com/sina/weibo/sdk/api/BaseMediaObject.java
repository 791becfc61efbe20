// Stand-in for the Weibo SDK's media object base (com.sina.weibo.sdk.api): a shared item that
// travels in a Bundle, with its extra text; subclasses write their own fields.
package com.sina.weibo.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseMediaObject implements Parcelable {
	/** Extra text sent beside the object. */
	public abstract String b();

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}
}
