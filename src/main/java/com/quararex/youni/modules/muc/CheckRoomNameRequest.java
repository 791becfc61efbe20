/*
 * Builds a POST request whose body, returned by getPath, is a JSON object carrying a phone and a
 * room name; both setters must run before getPath, which reads the fields when called.
 */
package com.quararex.youni.modules.muc;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;

import org.json.JSONObject;

public class CheckRoomNameRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String roomName;

    private String phone;

    public CheckRoomNameRequest() {
        setUrl("http://groupchat.example/groupchat/checkRoomName");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public final String getPath() {
        // phone is passed through ApiRequests.encodeParam while roomName goes in as given; if a
        // put throws, the trace is printed and whatever was added so far is still returned.
        JSONObject jo = new JSONObject();
        try {
            jo.put("phone", ApiRequests.encodeParam(phone));
            jo.put("roomName", roomName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
