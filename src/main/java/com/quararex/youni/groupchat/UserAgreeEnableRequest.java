/*
 * Builds the POST that sets the user-agree flag for the user's own number, sending the encoded
 * phone and the flag as a JSON string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreeEnableRequest extends BaseRequest {
    /**
     * Defaults to false, so getPath sends false unless setUserAgreeEnable was called with true.
     */
    private boolean userAgreeEnable;

    public final void setUserAgreeEnable(boolean userAgreeEnable) {
        this.userAgreeEnable = userAgreeEnable;
    }

    public UserAgreeEnableRequest() {
        setUrl("http://groupchat.example/groupchat/userAgreeEnable");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // Only JSONException is caught here; other errors from reading or encoding the phone
            // reach the caller.
            json.put("phone", ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
            json.put("userAgreeEnable", userAgreeEnable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
