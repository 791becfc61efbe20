/*
 * Produces a JSON body holding the own account number under "sdid" and, when set, the target
 * "uid".
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UidRequest extends BaseRequest {
	private String uid;

	public final void setUid(final String uid) {
		this.uid = uid;
	}

	@Override
	public final String getPath() {
		final JSONObject object = new JSONObject();
		try {
			object.put("sdid", AccountUtils.getNumAccount());
			// A null or empty uid leaves the key out entirely, so the body carries only "sdid".
			if (!TextUtils.isEmpty(this.uid)) {
				object.put("uid", this.uid);
			}
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return object.toString();
		}
	}
}
