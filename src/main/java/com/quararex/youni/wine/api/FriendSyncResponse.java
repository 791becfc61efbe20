/*
 * Parses one step of a friend-list sync into added users, removed users, a cover flag, a finished
 * flag and the next timestamp. Each entry of the "add" and "del" arrays becomes a WineUser through
 * its JSON constructor. The caller can persist getTimestamp with saveTimestamp, which writes the
 * key that FriendListRequest.loadTimestamp reads for the next request. Malformed JSON, a missing
 * resultCode or a non-object array entry is rethrown as HttpException.
 */
package com.quararex.youni.wine.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSyncResponse extends BaseResponse {
    
    private int resultCode = -1;
    
    /**
     * Both lists are created once and only appended to, so parsing two bodies with one instance
     * gathers the users of both.
     */
    private ArrayList<WineUser> addedUsers = new ArrayList<WineUser>();
    private ArrayList<WineUser> removedUsers = new ArrayList<WineUser>();
    private boolean cover;
    private String timestamp;
    private boolean finished;
    
    public final int getResultCode() {
        return resultCode;
    }
    
    public final String getTimestamp() {
        return timestamp;
    }
    
    public final ArrayList<WineUser> getAddedUsers() {
        return addedUsers;
    }
    
    public final ArrayList<WineUser> getRemovedUsers() {
        return removedUsers;
    }
    
    public final boolean isCover() {
        return cover;
    }
    
    public final boolean isFinished() {
        return finished;
    }
    
    @Override
    public final void begin() {
    }
    
    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            body = stripControlChars(body);
            JSONObject resp = new JSONObject(body);
            resultCode = resp.getInt("resultCode");
            // On any non-zero code the lists stay empty, both flags stay false and timestamp stays
            // null.
            if (resultCode == 0) {
                // optJSONArray returns null for a missing or non-array key, so that list simply
                // stays empty.
                JSONArray addArray = resp.optJSONArray("add");
                if (addArray != null) {
                    int size = addArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject item = addArray.getJSONObject(i);
                        WineUser user = new WineUser(item);
                        addedUsers.add(user);
                    }
                }
                
                JSONArray delArray = resp.optJSONArray("del");
                if (delArray != null) {
                    int size = delArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject item = delArray.getJSONObject(i);
                        WineUser user = new WineUser(item);
                        removedUsers.add(user);
                    }
                }
                
                cover = resp.optBoolean("cover");
                // A missing finished flag reads as true, while a missing cover flag reads as
                // false.
                finished = resp.optBoolean("finished", true);
                // optLong gives 0 when "ts" is absent, so the timestamp becomes "0". For example,
                // a ts of 1700 becomes "1700".
                timestamp = String.valueOf(resp.optLong("ts"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("demo", e.toString());
            throw new HttpException(e);
        }
    }
    
    public static void saveTimestamp(String timestamp) {
        // A null timestamp, as left by a non-zero or failed reply, writes nothing and keeps the
        // stored value.
        if (timestamp == null)
            return;
        
        SharedPreferences.Editor editor = AppContext
                .getInstance()
                .getSharedPreferences("wine_settings",
                        Context.MODE_PRIVATE).edit();
        
        editor.putString("timestamp", timestamp);
        // commit writes synchronously and returns only once the preference file has been written.
        editor.commit();
    }
    
}
