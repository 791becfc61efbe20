/*
 * Requests the friend list from a stored sync point. The constructor reads the last timestamp
 * saved under "timestamp" in the "wine_settings" preferences, and getPath sends it with the
 * account id as JSON. FriendSyncResponse.saveTimestamp writes that same key, so each request
 * continues from the last timestamp that was saved.
 */
package com.quararex.youni.wine.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListRequest extends BaseRequest {
    private String timestamp;
    private int pageSize = 20;
    
    public FriendListRequest() {
        setUrl("http://wine.y.sdo.com/uic/v2/friendships/friends.json");
        setContentType("application/octet-stream");
        // Read once here, so a timestamp saved after construction is not seen by this instance.
        timestamp = loadTimestamp();
    }
    
    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try {
            request.put("sdid", AccountUtils.getNumAccount());
            request.put("ts", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }
    
    public static String loadTimestamp() {
        SharedPreferences preferences = AppContext
                .getInstance()
                .getSharedPreferences("wine_settings",
                        Context.MODE_PRIVATE);
        // Gives "0" when no timestamp has been saved yet.
        return preferences.getString("timestamp", "0");
    }
    
}
