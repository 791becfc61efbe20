/*
 * Builds a paged user-list query as JSON. It holds the own account, an optional uid, a count of
 * 20, and a cursor that stays 0 until setCursor changes it.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListRequest extends BaseRequest {
	private String uid;
	private int count;
	private int cursor;

	public UserListRequest() {
		this.count = 20;
	}

	public final void setUid(final String uid) {
		this.uid = uid;
	}

	public final void setCursor(final int value) {
		this.cursor = value;
	}

	@Override
	public final String getPath() {
		final JSONObject object = new JSONObject();
		try {
			object.put("sdid", AccountUtils.getNumAccount());
			// isEmpty skips both null and "", so an unset uid adds no key.
			if (!TextUtils.isEmpty(this.uid)) {
				object.put("uid", this.uid);
			}
			// count and cursor are always sent, even when the cursor is 0. A first page therefore
			// carries sdid, count 20 and cursor 0.
			object.put("count", this.count);
			object.put("cursor", this.cursor);
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return object.toString();
		}
	}
}
