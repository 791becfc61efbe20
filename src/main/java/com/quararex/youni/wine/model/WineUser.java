/*
 * Holds one user's profile and relationship flags, built from a database cursor row, from a server
 * JSON object or from an id alone. Both rich constructors prefer a name found by
 * NameLookup.getName for displayName and fall back to the nickname. Equality and hashing use sdid
 * only, so copies of a user from different sources match in sets and maps. Static sets of VIP and
 * official ids are filled from a JSON reply by the save methods, which also store them in
 * "wine_settings" joined by '@'. The load methods restore them from there, and isVip and
 * isOfficial query them.
 */
package com.quararex.youni.wine.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.wine.storage.NameLookup;

import java.io.Serializable;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Y友用户模型
 */
public class WineUser implements Serializable {
    
    private static final long serialVersionUID = 544810251705641304L;
    
    public String sdid;
    public String headImgUrl;
    public String nickname;
    public String displayName;
    public String phone;
    public int sex;
    public int followerCount;
    public int followingCount;
    public int postCount;
    public boolean following;
    public String recommendReason;
    public String recommendTitle;
    /**
     * Starts empty. The JSON constructor replaces it only when a tags array is present.
     */
    public String[] tags = new String[0];
    public int likeCount;
    public boolean friend;
    /** 是否已关注我 */
    public boolean followMe;
    /** 是否可转发 */
    public boolean forwardable;
    /** 是否已转发 */
    public boolean forwarded;
    /** 可转发 剩余次数 */
    public int forwarderRest;
    /**
     * Boxed. The JSON constructor gets NaN from optDouble when the key is missing, while the
     * cursor constructor leaves it null.
     */
    public Double forwardRewardPrice;
    /**
     * 排名
     */
    public int rank;
    public boolean pinned = false;
    public boolean blocked = false;
    
    /**
     * Reads fixed column positions: 1 sdid, 2 head image, 3 friend, 5 nickname, 12 phone, 16
     * blocked and 17 pinned. The query that feeds it must keep this order, and all counters stay
     * at 0.
     */
    public WineUser(Cursor cursor) {
        sdid = cursor.getString(1);
        headImgUrl = cursor.getString(2);
        nickname = cursor.getString(5);
        String name = NameLookup.getName(sdid);
        if (TextUtils.isEmpty(name)) {
            displayName = nickname;
        } else {
            displayName = name;
        }
        phone = cursor.getString(12);
        // Boolean.valueOf(String) gives true only for "true" in any case; any other text or null
        // gives false.
        pinned = Boolean.valueOf(cursor.getString(17));
        blocked = Boolean.valueOf(cursor.getString(16));
        friend = Boolean.valueOf(cursor.getString(3));
    }
    
    public WineUser(JSONObject jsonobj) {
        try {
            // sdid is the only required key. If it is missing, getString throws, the catch prints
            // the error and every other field keeps its default, including a null displayName.
            sdid = jsonobj.getString("sdid");
            headImgUrl = jsonobj.optString("headImgUrl");
            // Falls back to "picUrl" when "headImgUrl" is missing or empty. The nickname below
            // falls back to "name" in the same way.
            if (TextUtils.isEmpty(headImgUrl)) {
                headImgUrl = jsonobj.optString("picUrl");
            }
            sex = jsonobj.optInt("sex");
            postCount = jsonobj.optInt("posts");
            nickname = jsonobj.optString("nickname");
            if (TextUtils.isEmpty(nickname)) {
                nickname = jsonobj.optString("name");
            }
            // For example, a looked-up name "Ann" wins over the nickname "a1", and an empty lookup
            // leaves displayName as "a1".
            String name = NameLookup.getName(sdid);
            if (TextUtils.isEmpty(name)) {
                displayName = nickname;
            } else {
                displayName = name;
            }
            System.out.println("init mRecommenderName = " + displayName);
            followerCount = jsonobj.optInt("followerCount");
            followingCount = jsonobj.optInt("followingCount");
            likeCount = jsonobj.optInt("likes");
            friend = jsonobj.optBoolean("friend");
            following = jsonobj.optBoolean("following");
            followMe = jsonobj.optBoolean("followMe");
            forwardable = jsonobj.optBoolean("forwardable");
            forwarded = jsonobj.optBoolean("forwarded");
            forwarderRest = jsonobj.optInt("forwarderRest");
            rank = jsonobj.optInt("rank");
            phone = jsonobj.optString("phone");
            forwardRewardPrice = jsonobj.optDouble("forwardRewardPrice");
            
            JSONArray array = jsonobj.optJSONArray("tags");
            if (array != null) {
                int len = array.length();
                tags = new String[len];
                for (int i = 0; i < len; i++) {
                    // Non-string entries become their text form.
                    String tag = array.optString(i);
                    tags[i] = tag;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets only sdid. WineUserRow and WineUserStub call this with null to get an otherwise empty
     * user.
     */
    public WineUser(String sdid) {
        this.sdid = sdid;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof WineUser) {
            WineUser wu = (WineUser) o;
            // Two users that both have a null sdid compare equal, which matches hashCode returning
            // 0 for both.
            return wu.sdid == null ? sdid == null : wu.sdid.equals(sdid);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return sdid == null ? 0 : sdid.hashCode();
    }
    
    /**
     * Process-wide and empty until a load or save method fills them.
     */
    private static HashSet<String> vipSdids = new HashSet<String>();
    private static HashSet<String> officialSdids = new HashSet<String>();
    
    public static boolean isVip(String sdid) {
        return vipSdids.contains(sdid);
    }
    
    public static boolean isOfficial(String sdid) {
        return officialSdids.contains(sdid);
    }
    
    public static void saveVipUsers(JSONObject jsonObj) {
        // The "officialUsers" array fills vipSdids, while saveOfficialUsers reads
        // "youniOfficialUsers". If the key is absent, both the set and the stored value are left
        // as they were.
        JSONArray vips = jsonObj.optJSONArray("officialUsers");
        if (vips != null) {
            int size = vips.length();
            // Cleared only once the array is known to exist, so the set is replaced as a whole.
            vipSdids.clear();
            for (int i = 0; i < size; i++) {
                JSONObject jo = vips.optJSONObject(i);
                String sdid = jo.optString("sdid");
                vipSdids.add(sdid);
            }
            if (!vipSdids.isEmpty()) {
                SharedPreferences.Editor editor = AppContext
                        .getInstance()
                        .getSharedPreferences("wine_settings",
                                Context.MODE_PRIVATE).edit();
                StringBuilder sb = new StringBuilder();
                for (String item : vipSdids) {
                    sb.append(item).append("@");
                }
                // Drops the trailing '@', which is safe because the set is non-empty here. For
                // example, ids "11" and "22" give "11@22", in HashSet iteration order.
                sb.deleteCharAt(sb.length() - 1);
                editor.putString("vip_sdids", sb.toString());
                editor.commit();
            } else {
                // An empty array removes the stored key, so a later load restores nothing.
                AppContext.getInstance()
                        .getSharedPreferences("wine_settings",
                                Context.MODE_PRIVATE).edit()
                        .remove("vip_sdids").commit();
            }
        }
    }
    
    /**
     * Mirrors saveVipUsers for the official set and the "official_sdids" key. The set is replaced
     * and stored only when the array is present.
     */
    public static void saveOfficialUsers(JSONObject jsonObj) {
        JSONArray users = jsonObj.optJSONArray("youniOfficialUsers");
        if (users != null) {
            int size = users.length();
            officialSdids.clear();
            for (int i = 0; i < size; i++) {
                JSONObject jo = users.optJSONObject(i);
                String sdid = jo.optString("sdid");
                officialSdids.add(sdid);
            }
            if (!officialSdids.isEmpty()) {
                SharedPreferences.Editor editor = AppContext
                        .getInstance()
                        .getSharedPreferences("wine_settings",
                                Context.MODE_PRIVATE).edit();
                StringBuilder sb = new StringBuilder();
                for (String item : officialSdids) {
                    sb.append(item).append("@");
                }
                sb.deleteCharAt(sb.length() - 1);
                editor.putString("official_sdids", sb.toString());
                editor.commit();
            } else {
                AppContext.getInstance()
                        .getSharedPreferences("wine_settings",
                                Context.MODE_PRIVATE).edit()
                        .remove("official_sdids").commit();
            }
        }
    }
    
    @SuppressLint("NewApi")
    public static void loadVipUsers() {
        SharedPreferences preferences = AppContext
                .getInstance()
                .getSharedPreferences("wine_settings",
                        Context.MODE_PRIVATE);
        String items = preferences.getString("vip_sdids", null);
        if (items != null) {
            // Splitting on '@' undoes the join. Ids are added to the current set without clearing
            // it, so a load merges with any ids already present.
            String[] ss = items.split("@");
            for (int i = 0; i < ss.length; i++) {
                vipSdids.add(ss[i]);
            }
        }
    }
    
    public static void loadOfficialUsers() {
        SharedPreferences preferences = AppContext
                .getInstance()
                .getSharedPreferences("wine_settings",
                        Context.MODE_PRIVATE);
        // A missing key leaves officialSdids as it is.
        String items = preferences.getString("official_sdids", null);
        if (items != null) {
            String[] ss = items.split("@");
            for (int i = 0; i < ss.length; i++) {
                officialSdids.add(ss[i]);
            }
        }
    }
}
