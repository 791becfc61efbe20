/*
 * Builds a user-info query from the current account and an optional uid set through setUid.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class UserInfoRequest extends BaseRequest {
	
	private String uid;

    public final void setUid(String uid) {
        this.uid = uid;
    }
    
    public final String getUid() {
        return uid;
    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", AccountUtils.getNumAccount());
            // TextUtils.isEmpty treats null and "" alike, so either one leaves "uid" out and the
            // body carries only "sdid".
            if (!TextUtils.isEmpty(uid)) {
                json.put("uid", uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
