/*
 * Builds the POST with which the room owner approves a member. It sends the owner's own phone
 * number, the member's phone and the room id as a JSON string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerAgreeRequest extends BaseRequest {
    private String memberPhone;
    private String roomJid;

    public OwnerAgreeRequest() {
        setUrl("http://groupchat.example/groupchat/ownerAgree");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // Unlike ApplyJoinRequest, neither phone is normalized here, only encoded. Only
            // JSONException is caught, so other errors from these calls reach the caller of
            // getPath.
            json.put("ownerPhone", ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
            json.put("memberPhone", ApiRequests.encodeParam(this.memberPhone));
            json.put("roomJID", this.roomJid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
