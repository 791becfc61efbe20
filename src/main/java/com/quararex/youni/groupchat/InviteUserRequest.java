/*
 * Builds the POST that invites a list of users into a room on behalf of a member. The setters
 * store the room, the inviting member's phone and the phone list, and getPath turns them into a
 * JSON string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.NumberFormatUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteUserRequest extends BaseRequest {
    private String memberPhone;
    private String roomJid;
    private List<String> userPhones;

    public InviteUserRequest() {
        setUrl("http://groupchat.example/groupchat/inviteUser");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public final void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public final void setUserPhones(List<String> userPhones) {
        this.userPhones = userPhones;
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {

            json.put("roomJID", this.roomJid);

            // memberPhone is normalized and then encoded, and so is each listed phone below.
            json.put("memberPhone", ApiRequests.encodeParam(NumberFormatUtils.normalize(this.memberPhone)));

            JSONArray jArray = new JSONArray();
            // The list order is kept: for two phones, the userPhone key holds a two-element array
            // of normalized, encoded numbers. With no list set, the loop throws, the catch prints
            // it, and the JSON has only roomJID and memberPhone.
            for (int i = 0; i < this.userPhones.size(); i++) {
                String user = this.userPhones.get(i);
                user = NumberFormatUtils.normalize(user);
                jArray.put(ApiRequests.encodeParam(user));
            }
            json.put("userPhone", jArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
