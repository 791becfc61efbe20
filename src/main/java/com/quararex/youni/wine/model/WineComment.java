/*
 * Holds one comment parsed from a JSON object, with subType worked out from the nested JSON text
 * in parameter. Lists of comments sort newest first through compareTo. Equality and hashing both
 * go by commentId, so duplicates from separate fetches collapse in sets. The shown name comes from
 * SdidNameCache, with the stored userName as fallback.
 */
package com.quararex.youni.wine.model;

import android.text.TextUtils;

import com.quararex.youni.wine.storage.SdidNameCache;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class WineComment implements Serializable, Comparable{

    private static final long serialVersionUID = 3813752874474630572L;
    public String commentId;
    public String sdid;
    /**
     * Private, unlike the other fields, so callers read it through getDisplayName and write it
     * through setUserName.
     */
    private String userName;
    public String userPicUrl;
    public String content;
    public long   timestamp;
    public int   type;
    public String toSdid = null;
    public String toUserName = null;
    public String parameter;
    /**
     * 0xffff marks a comment whose parameter carries no subType.
     */
    public int subType = 0xffff;
    public String sourceId;

	@Override
	public final int compareTo(Object another) {
		long thisValue = this.timestamp;
		long anotherValue = ((WineComment)another).timestamp;
		// Sorts by descending timestamp: with 100 against 200 the result is 1, so the later
		// comment comes first and equal timestamps tie.
		return (thisValue == anotherValue ? 0 : (thisValue < anotherValue ? 1 : -1));
	}

    public WineComment() {
    }

    /**
     * Missing string keys become "" through optString, and missing numbers become 0.
     */
    public WineComment(JSONObject json){
        commentId     = json.optString("commentId");
        sdid          = json.optString("sdid");
        userName      = json.optString("userName");
        userPicUrl    = json.optString("userPicUrl");
        type          = json.optInt("type");
        content       = json.optString("content", "");
        timestamp     = json.optLong("timestamp");
        // optString yields "" rather than null for a missing key, so the null defaults of toSdid
        // and toUserName only hold after the no-argument constructor.
        toSdid        = json.optString("toSdid");
        toUserName    = json.optString("toUserName");
        parameter     = json.optString("parameter");

        subType = parseSubType(parameter);
    }

    /**
     * Reads the same keys as the single-argument constructor, so a new key must be added to both.
     */
    public WineComment(JSONObject json, String sourceId){
        commentId     = json.optString("commentId");
        sdid          = json.optString("sdid");
        userName      = json.optString("userName");
        userPicUrl    = json.optString("userPicUrl");
        content       = json.optString("content", "");
        timestamp     = json.optLong("timestamp");
        type          = json.optInt("type");
        toSdid        = json.optString("toSdid");
        toUserName    = json.optString("toUserName");
        parameter     = json.optString("parameter");

        subType = parseSubType(parameter);

        this.sourceId = sourceId;
    }

    /**
     * Returns 0xffff when param is empty, is not valid JSON, or has no "subType" key.
     */
    public static int parseSubType(String param) {
        int subType = 0xffff;
        if (!TextUtils.isEmpty(param)) {
            JSONObject paramObj = null;
            try {
                // A parse failure leaves paramObj null, so the 0xffff default is returned. A
                // parameter of {"subType":3} gives 3.
                paramObj = new JSONObject(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (paramObj != null && paramObj.has("subType"))
            subType = paramObj.optInt("subType", 0xffff);
        }
        return subType;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof WineComment){
            // A comment with a null commentId equals only itself, which matches the identity
            // fallback in hashCode.
            return obj == this || (this.commentId != null && this.commentId.equals(((WineComment)obj).commentId));
        }else
            return false;
    }
   
    @Override
    public final int hashCode() {
        // Falls back to identity hashing when there is no commentId.
        return (commentId != null)?commentId.hashCode():super.hashCode();
    }

    public final String getDisplayName() {
		// A cached name for the sdid is used, with userName passed in as its fallback.
		return (sdid != null) ? SdidNameCache.getName(sdid, userName) : userName;
    }

	public final void setUserName(String username) {
		this.userName = username;
	}
}
