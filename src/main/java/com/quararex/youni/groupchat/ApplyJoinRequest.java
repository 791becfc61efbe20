/*
 * Builds the POST for applying to join a room. The setters store the room id and text, and getPath
 * combines them with the user's own phone number into a JSON string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;

import org.json.JSONObject;

public class ApplyJoinRequest extends BaseRequest {
    private String roomJid;
    private String applyText;

    public ApplyJoinRequest() {
        setUrl("http://groupchat.example/groupchat/applyJoin");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public final void setApplyText(String applyText) {
        this.applyText = applyText;
    }

    /**
     * Returns JSON text rather than a URL path. The userPhone key is added only when AccountUtils
     * has an own number, which is normalized and then encoded.
     */
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {

            String userPhone = AccountUtils.getSelfPhoneNumber();
            if (userPhone != null) {
                json.put("userPhone", ApiRequests.encodeParam(NumberFormatUtils.normalize(userPhone)));
            }
            // With Android's JSONObject, put with a null value removes the key, so an unset room
            // id or text is simply absent.
            json.put("roomJID", roomJid);
            json.put("applyText", applyText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
