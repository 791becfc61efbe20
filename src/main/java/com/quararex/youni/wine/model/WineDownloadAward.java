/*
 * Holds a download reward offer: where to fetch an app on each platform, its checksums, channel
 * and size, plus the reward's price figures and a frozen-funds flag. One constructor reads two
 * server JSON objects, one for the app and one for the prices. Another constructor rebuilds the
 * object from the flat JSON that toJsonString writes, so that string form round-trips through the
 * camelCase keys. The class is Serializable and its fields are public.
 */
package com.quararex.youni.wine.model;

import com.quararex.youni.utils.DebugLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class WineDownloadAward implements Serializable {

	public static final long serialVersionUID = -3819634819084339422L;

	public String appId;
	public String resourceId;
	public String type;
	public String androidName;
	public String iosId;
	public String androidUrl;
	public String iosUrl;
	public String pkgName;
	public String md5Digest;
	public String sha1Digest;
	public String channelKey;
	public String channelId;
	public String appSize;
	public String validTime;
	public double totalPrice;
	public double restPrice;
	public double perPrice;
	public double rewardUserPrice;
	public boolean frozenFunds;

	public WineDownloadAward() {}
	
    /**
     * Lenient parse of server data: optString gives an empty string for a missing key and
     * optDouble gives NaN, so no absent field makes this throw. The key names differ from the ones
     * toJsonString writes; for example, "name" fills androidName and "ios_customer_url" fills
     * iosId. frozenFunds always starts false, because neither object is read for it.
     */
    public WineDownloadAward(JSONObject noticeInfo, JSONObject priceJson)
    {
    	DebugLog.trace();
        this.resourceId = noticeInfo.optString("resourceId");
        this.type = noticeInfo.optString("type");
        this.androidName = noticeInfo.optString("name");
        this.iosId = noticeInfo.optString("ios_customer_url");
        this.androidUrl = noticeInfo.optString("android_url");
        this.iosUrl = noticeInfo.optString("ios_download_url");
        this.pkgName = noticeInfo.optString("pkgName");
        this.md5Digest = noticeInfo.optString("md5Digest");
        this.sha1Digest = noticeInfo.optString("sha1Digest");
        this.channelKey = noticeInfo.optString("channelKey");
        this.channelId = noticeInfo.optString("channelId");
        this.appSize = noticeInfo.optString("app_size");
        this.appId = noticeInfo.optString("app_id");
        this.validTime = noticeInfo.optString("valid_time");

        this.totalPrice = priceJson.optDouble("totalPrice");
        this.restPrice = priceJson.optDouble("restPrice");
        this.perPrice = priceJson.optDouble("perPrice");
        this.rewardUserPrice = priceJson.optDouble("rewardUserPrice");
        this.frozenFunds = false;
    }

    /**
     * Strict parse of the format toJsonString writes. getString, getDouble and getBoolean throw
     * JSONException when a key is missing, and getDouble and getBoolean also throw for a value
     * they cannot convert. Only validTime and perPrice may be absent, and a missing perPrice
     * becomes NaN.
     */
    public WineDownloadAward(String jsonString) throws JSONException {
        String message = "WineDownloadAwardExtention " + jsonString;
    	DebugLog.trace();
        JSONObject json = new JSONObject(jsonString);
        this.resourceId = json.getString("resourceId");
        this.type = json.getString("type");
        this.androidName = json.getString("androidName");
        this.iosId = json.getString("iosId");
        this.androidUrl = json.getString("androidUrl");
        this.iosUrl = json.getString("iosUrl");
        this.pkgName = json.getString("pkgName");
        this.md5Digest = json.getString("md5Digest");
        this.sha1Digest = json.getString("sha1Digest");
        this.channelKey = json.getString("channelKey");
        this.channelId = json.getString("channelId");
        this.appSize = json.getString("appSize");
        this.appId = json.getString("appId");
        this.validTime = json.optString("validTime");
        this.totalPrice = json.getDouble("totalPrice");
        this.restPrice = json.getDouble("restPrice");
        this.perPrice = json.optDouble("perPrice");
        this.rewardUserPrice = json.getDouble("rewardUserPrice");
        this.frozenFunds = json.getBoolean("isFrozenFunds");
    }

    /**
     * Writes every field under the keys that the string constructor reads. If a price is NaN, as
     * the two-object constructor leaves it when a key is missing, put rejects it with
     * JSONException and the method returns the empty string instead of JSON.
     */
    public String toJsonString()
    {
        try {
            JSONObject json = new JSONObject();
            json.put("resourceId", this.resourceId);
            json.put("type", this.type);
            json.put("androidName", this.androidName);
            json.put("iosId", this.iosId);
            json.put("androidUrl", this.androidUrl);
            json.put("iosUrl", this.iosUrl);
            json.put("pkgName", this.pkgName);
            json.put("md5Digest", this.md5Digest);
            json.put("sha1Digest", this.sha1Digest);
            json.put("channelKey", this.channelKey);
            json.put("channelId", this.channelId);
            json.put("appSize", this.appSize);
            json.put("appId", this.appId);
            json.put("validTime", this.validTime);
            json.put("totalPrice", this.totalPrice);
            json.put("restPrice", this.restPrice);
            json.put("perPrice", this.perPrice);
            json.put("rewardUserPrice", this.rewardUserPrice);
            json.put("isFrozenFunds", this.frozenFunds);
            return json.toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only for a strictly positive amount. Zero, a negative value or NaN all give false; NaN
     * occurs, for example, when the JSON constructor finds no restPrice key.
     */
    public boolean hasRestPrice()
    {
        return this.restPrice > 0;
    }

    public boolean hasRewardUserPrice()
    {
        return this.rewardUserPrice > 0;
    }

	@Override
    public String toString()
    {
    	return "WineDownloadAwardExtention [appId=" + appId + ", resourceId=" + resourceId + ", type=" + type + ", androidName=" + androidName + ", iosId=" + iosId + ", androidUrl=" + androidUrl + ", iosUrl=" + iosUrl + ", pkgName=" + pkgName + ", md5Digest=" + md5Digest + ", sha1Digest=" + sha1Digest
        		+ ", channelKey=" + channelKey + ", channelId=" + channelId + ", appSize=" + appSize + ", validTime=" + validTime + ", totalPrice=" + totalPrice + ", restPrice=" + restPrice + ", perPrice=" + perPrice + ", rewardUserPrice=" + rewardUserPrice + ", isFrozenFunds=" + frozenFunds + "]";
    }
}
