/*
 * Produces a JSON body with only the own account number under "sdid". A put failure still returns
 * the object as built.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSdidRequest extends BaseRequest {
	@Override
	public final String getPath() {
		final JSONObject object = new JSONObject();
		try {
			object.put("sdid", AccountUtils.getNumAccount());
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return object.toString();
		}
	}
}
