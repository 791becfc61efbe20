package com.quararex.youni.requests;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * status is the server's resultCode (-1 until one is read); with 200, occupants are the numbers
 * the server invited.
 */
public class AddOccupantNameResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private int status = -1;

    private List<String> occupants;

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            JSONObject jo = new JSONObject(stripControlChars(body));
            status = jo.optInt("resultCode", -1);
            JSONArray array = jo.optJSONArray("occupants");
            if (status == 200 && array != null) {
                occupants = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    occupants.add(array.optString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int getStatus() {
        return status;
    }

    public final List<String> getOccupants() {
        return occupants;
    }
}
