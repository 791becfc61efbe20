/*
 * Builds the query string for a friend history request from the own account number, an optional
 * friend id and optional paging.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class FriendHistoryRequest extends BaseRequest {
	private String friendSdid;
	private int offset;
	private int size;

	public final void setFriendSdid(final String value) {
		this.friendSdid = value;
	}

	@Override
	public final String getPath() {
		final StringBuffer result = new StringBuffer();
		result.append("user-sdid=").append(AccountUtils.getNumAccount());
		// isEmpty covers both null and "", so an unset friend id adds no parameter.
		if (!TextUtils.isEmpty(this.friendSdid)) {
			result.append("&friend-sdid=").append(this.friendSdid);
		}
		// offset and size are appended together, and only when size is above 0.
		if (this.size > 0) {
			result.append("&offset=").append(this.offset).append("&size=")
					.append(this.size);
		}
		return result.toString();
	}
}
