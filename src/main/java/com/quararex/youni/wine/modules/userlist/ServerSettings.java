/*
 * Keeps the user's server-side settings as a JSON object cached in the preference
 * server_wine_settings, along with typed copies of its black list and friend flags. load() parses
 * that preference into the fields. setAllowFrdList and save() write changes back into the same
 * JSON object in memory only. The JSON object is what gets uploaded, and SaveSettingsCallback
 * writes its text back to the preference only when the server returns result code 0. load() must
 * run before setAllowFrdList or save, because settings starts out null.
 */
package com.quararex.youni.wine.modules.userlist;

import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSettings {
    /**
     * Mirrors the key wineAllowFrdList; both setAllowFrdList and save() copy it back into
     * settings.
     */
    private boolean allowFrdList;
    private ArrayList<Blacker> blackList = new ArrayList<Blacker>();
    private boolean friendAllow;
    private int friendCommLimit;
    /**
     * Parsed from the preference server_wine_settings by load(); every write in this class edits
     * this one object in place.
     */
    private JSONObject settings;

    public interface BooleanCallback
    {
        void onResult(boolean flag);
    }

    /**
     * Finishes a settings upload. Only a response whose message carries result code 0 stores the
     * captured settings text in the preference and reports true; every other outcome reports
     * false.
     */
    public static final class SaveSettingsCallback
        implements HttpCallback<SettingsSyncRequest, SimpleResultResponse2>
    {

        @Override
        public final void onError(Exception exception, String s)
        {
            if(callback != null)
                callback.onResult(false);
        }

        @Override
        public final void onResponse(HttpRequest<SettingsSyncRequest> httprequest, HttpResponse<SimpleResultResponse2> httpresponse2)
        {
            if(httpresponse2 != null)
            {
                httpresponse2.getBodyLength();
                SimpleResultResponse2 simpleresultresponse2 = httpresponse2.getMessage();
                // A null message shows a network-error toast before reporting false, while a
                // non-zero result code falls through to false with no toast.
                if(simpleresultresponse2 != null)
                {
                    if(simpleresultresponse2.getResultCode() == 0)
                    {
                        // settings is serialized when the response arrives, so any edits made to
                        // the same object after the request was built are stored as well.
                        AppContext.putPreference("server_wine_settings", settings.toString());
                        if(callback != null)
                            callback.onResult(true);
                        return;
                    }
                } else
                {
                    AppContext.showToast(R.string.network_exception, Toast.LENGTH_SHORT);
                }
            }
            if(callback != null)
                callback.onResult(false);
        }

        private BooleanCallback callback;
        /**
         * Holds the caller's JSONObject by reference; the constructor does not copy it.
         */
        private JSONObject settings;

        public SaveSettingsCallback(JSONObject jsonobject, BooleanCallback booleancallback)
        {
            settings = jsonobject;
            callback = booleancallback;
        }
    }

    public static class Blacker
    {

        // Two blackers are equal when either their sdid or their phone matches.
        @Override
        public boolean equals(Object obj)
        {
            boolean flag = true;
            if(this != obj)
            {
                if(obj == null)
                {
                    flag = false;
                } else
                if(getClass() != obj.getClass())
                {
                    flag = false;
                } else
                {
                    Blacker blacker = (Blacker)obj;
                    if((sdid == null || !sdid.equals(blacker.sdid)) && (phone == null || !phone.equals(blacker.phone)))
                        flag = false;
                }
            }
            return flag;
        }

        @Override
        public int hashCode()
        {
            // Equality matches on either sdid or phone, so no field can take part in the hash;
            // every blacker shares the same value.
            return 961;
        }

        public String phone;
        public String sdid;

        public Blacker(String s, String s1)
        {
            phone = s;
            sdid = s1;
        }
    }


    public ServerSettings()
    {
    }

    /**
     * Writes one object per blacker and prefers sdid over phone. For example, Blacker("555", "42")
     * gives {"sdid":"42"} and Blacker("555", null) gives {"phone":"555"}.
     */
    public static JSONArray blackersToJson(ArrayList<Blacker> arraylist)
    {
        JSONArray jsonarray = new JSONArray();
        Iterator<Blacker> iterator = arraylist.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Blacker blacker = iterator.next();
            try
            {
                JSONObject jsonobject = new JSONObject();
                if(blacker.sdid != null)
                    jsonobject.put("sdid", blacker.sdid);
                else
                if(blacker.phone != null)
                    jsonobject.put("phone", blacker.phone);
                // A blacker whose sdid and phone are both null yields an empty object, which is
                // left out of the array.
                if(jsonobject.has("sdid") || jsonobject.has("phone"))
                    jsonarray.put(jsonobject);
            }
            catch(JSONException jsonexception)
            {
                // A JSON error ends the loop, so the returned array holds only the blackers
                // written before the one that failed.
                jsonexception.printStackTrace();
                break;
            }
        } while(true);
        return jsonarray;
    }

    public final boolean getAllowFrdList()
    {
        return allowFrdList;
    }

    public final void setAllowFrdList(boolean flag)
    {
        allowFrdList = flag;
        try
        {
            settings.put("wineAllowFrdList", flag);
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
    }

    public final JSONObject getSettings()
    {
        return settings;
    }

    public final ArrayList<Blacker> getBlackList()
    {
        return blackList;
    }

    public final void setBlackList(ArrayList<Blacker> arraylist)
    {
        blackList = arraylist;
    }

    /**
     * Rebuilds every field from the stored preference. If the black list is missing, or the text
     * cannot be parsed, it broadcasts action_get_user_config.
     */
    public final void load()
    {
        // The list is reset first, so a parse failure leaves it empty rather than holding the
        // previous contents.
        blackList = new ArrayList<Blacker>();
        String s = AppContext.getPreference("server_wine_settings", "");
        JSONArray jsonarray;
        try
        {
            settings = new JSONObject(s);
            // Gson fills Blacker by field name, which matches the sdid and phone keys that
            // blackersToJson writes.
            jsonarray = settings.optJSONArray("wineBlackList_v2");
            if(jsonarray != null)
            {
                Gson gson = (new GsonBuilder()).create();
                ArrayList<Blacker> arraylist = gson.fromJson(jsonarray.toString(), new TypeToken<ArrayList<Blacker>>() {

                }.getType());
                blackList = arraylist;
            } else
            {
                AppContext.getInstance().sendBroadcast(new Intent("action_get_user_config"));
            }
            allowFrdList = settings.optBoolean("wineAllowFrdList", false);
            friendAllow = settings.optBoolean("wineFriendAllow", false);
            // optInt returns 0 when the key is absent.
            friendCommLimit = settings.optInt("wineFriendCommLimit");
        }
        catch(JSONException jsonexception)
        {
            // On a parse failure, allowFrdList, friendAllow and friendCommLimit keep whatever
            // values they held before.
            settings = new JSONObject();
            AppContext.getInstance().sendBroadcast(new Intent("action_get_user_config"));
        }
    }

    /**
     * Only updates the in-memory JSON. Nothing is stored to the preference here; that happens in
     * SaveSettingsCallback after the server accepts an upload.
     */
    public final void save()
    {
        try
        {
            settings.put("wineAllowFrdList", allowFrdList);
            settings.put("wineBlackList_v2", blackersToJson(blackList));
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
    }

    public final boolean getFriendAllow()
    {
        return friendAllow;
    }

    public final int getFriendCommLimit()
    {
        return friendCommLimit;
    }
}
