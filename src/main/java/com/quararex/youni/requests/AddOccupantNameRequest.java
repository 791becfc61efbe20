package com.quararex.youni.requests;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.NumberFormatUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the first occupants to a room the user just made; the JSON body is built in getPath.
 */
public class AddOccupantNameRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String roomJid;

    private String phone;

    private List<String> occupants;

    public AddOccupantNameRequest() {
        setUrl("http://groupchat.example/groupchat/addOccupantName");
        setContentType("application/octet-stream");
        setMethod("POST");
    }

    public final void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setOccupants(List<String> occupants) {
        this.occupants = occupants;
    }

    @Override
    public final String getPath() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("roomJID", roomJid);
            jo.put("phone", ApiRequests.encodeParam(phone));
            JSONArray array = new JSONArray();
            for (String occupant : occupants) {
                array.put(ApiRequests.encodeParam(NumberFormatUtils.normalize(occupant)));
            }
            jo.put("occupants", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
