/*
 * Carries a group chat's room id and name for a post. It converts them to a JSON string or object,
 * to a Parcel, and onto a WineResource. title is not carried by any of these conversions.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.wine.model.WineResource;

import org.json.JSONException;
import org.json.JSONObject;

public class MucRecruitData implements Parcelable {
    
    public String id;
    
    public String name;
    
    public String title;
    
    public MucRecruitData() {
    }
    
    /**
     * id stores the room id MucHelper derives from the jid, not the jid itself.
     */
    public MucRecruitData(String mucJid, String mucName) {
        id = MucHelper.getRoomId(mucJid);
        name = mucName;
    }
    
    /**
     * If a put fails, the partly filled object is still serialized. Unlike ForwardRewardData, this
     * never returns null.
     */
    final String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * A malformed string leaves id and name unchanged; missing keys become "".
     */
    final void parseJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            id = jsonObj.optString("id");
            name = jsonObj.optString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both fields are assigned before saveGroupChatInfo so it works from these values. If saving
     * throws, the error is printed and the assignments stay.
     */
    final void applyTo(WineResource resource) {
        resource.groupChatId = id;
        resource.groupChatName = name;
        try {
            resource.saveGroupChatInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same keys as toJsonString, returned as an object instead of text.
     */
    public final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        
        try {
            json.put("id", id);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<MucRecruitData> CREATOR
            = new Parcelable.Creator<MucRecruitData>() {
        
        @Override
        public MucRecruitData createFromParcel(Parcel source) {
            return new MucRecruitData(source);
        }

        @Override
        public MucRecruitData[] newArray(int size) {
            return new MucRecruitData[size];
        }
    };
    
    private MucRecruitData(Parcel in) {
        id = in.readString();
        name = in.readString();
    }
}
