/*
 * Builds the POST in which the user agrees to a member joining a room. It sends the user's own
 * phone, the member's phone and the room id as a JSON string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreeRequest extends BaseRequest {
    private String roomJid;
    private String memberPhone;

    public final void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }


    public UserAgreeRequest() {
        setUrl("http://groupchat.example/groupchat/userAgree");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // Both phones are encoded but not normalized, as in OwnerAgreeRequest;
            // GroupChatActions fills memberPhone and roomJid before sending.
            json.put("userPhone", ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
            json.put("memberPhone", ApiRequests.encodeParam(this.memberPhone));
            json.put("roomJID", this.roomJid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
