/*
 * Builds the POST that refuses a user's membership in a room. getPath writes the optional user
 * phone, the room id, the phone being refused and the roomOwner flag into a JSON string. The flag
 * decides where the refused phone comes from.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;

import org.json.JSONObject;

public class RefuseUserRequest extends BaseRequest {
    private String userPhone;
    private String roomJid;
    private String refuseUserPhone;
    private boolean roomOwner;

    public final void setRefuseUserPhone(String refuseUserPhone) {
        this.refuseUserPhone = refuseUserPhone;
    }

    public final void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public final void setRoomOwner(boolean roomOwner) {
        this.roomOwner = roomOwner;
    }

    public RefuseUserRequest() {
        setUrl("http://groupchat.example/groupchat/refuseUser");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // When set, the phone is normalized and the normalized form is stored back into the
            // field, so later calls see it already normalized.
            if (userPhone != null) {
                this.userPhone = NumberFormatUtils.normalize(this.userPhone);
                json.put("userPhone", ApiRequests.encodeParam(this.userPhone));
            }
            json.put("roomJID", this.roomJid);
            // With the flag set, the given refuseUserPhone is sent encoded but not normalized.
            // Otherwise the user's own number takes its place, normalized and encoded.
            if (roomOwner) // 群主拒绝
            {
                json.put("refuseUserPhone", ApiRequests.encodeParam(this.refuseUserPhone));
            } else {
                json.put("refuseUserPhone", ApiRequests.encodeParam(NumberFormatUtils.normalize(AccountUtils.getSelfPhoneNumber())));
            }
            json.put("roomOwner", roomOwner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
