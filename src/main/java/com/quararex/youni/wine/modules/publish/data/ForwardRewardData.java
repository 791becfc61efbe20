/*
 * Holds the settings of a per-forward reward: price per forward, voucher, order number, price type
 * and validity. It moves them between a flat JSON string, an Android Parcel and a WineResource.
 * toJsonString and parseJson round-trip the same keys. toJsonObject writes rewardPlus as an
 * extCommunities array instead. applyTo copies the values onto a resource and then has it build
 * its reward output. displayPrice travels only through the Parcel and applyTo, never through
 * either JSON form.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quararex.youni.wine.model.WineResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardRewardData implements Parcelable {
    
    String perForwardPrice;
    
    String voucherId;
    
    String orderNo;
    
    boolean rewardPlus;
    
    String displayPrice;
    
    /**
     * Starts at 1; setExtendedPriceType can only raise it to 2, never bring it back.
     */
    int priceType = 1;
    
    /**
     * setValidity stores its minute argument here; both JSON forms leave the key out unless the
     * value is above zero.
     */
    long validRange;
    
    /**
     * setValidity stores 1 or 0 here.
     */
    int validTimeline;
    
    ForwardRewardData() {
    }
    
    /**
     * Returns null if building fails. rewardPlus is written only when true and validRange only
     * when positive, so parseJson reads their absence back as false and 0.
     */
    final String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("perForwardPrice", perForwardPrice);
            json.put("voucherId", voucherId);
            json.put("orderNo", orderNo);
            if (rewardPlus) {
                json.put("rewardPlus", rewardPlus);
            }
            json.put("priceType", priceType);
            json.put("validTimeline", validTimeline);
            if (validRange > 0) {
                json.put("validRange", validRange);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * A malformed string throws before any assignment, leaving every field as it was. Missing
     * string keys become "".
     */
    final void parseJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            perForwardPrice = jsonObj.optString("perForwardPrice");
            voucherId = jsonObj.optString("voucherId");
            orderNo = jsonObj.optString("orderNo");
            rewardPlus = jsonObj.optBoolean("rewardPlus");
            // A string without "priceType" sets 0 here, replacing the default of 1.
            priceType = jsonObj.optInt("priceType");
            validTimeline = jsonObj.optInt("validTimeline");
            validRange = jsonObj.optLong("validRange");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * totalPrice and restPrice both come from displayPrice; a null or non-numeric displayPrice
     * leaves those two resource fields unchanged. A non-numeric perForwardPrice does the same for
     * data.perForwardPrice.
     */
    final void applyTo(WineResource data) {
        try {
            data.totalPrice = Float.parseFloat(displayPrice);
        } catch (NumberFormatException | NullPointerException e) {
        }
        try {
            data.restPrice = Float.parseFloat(displayPrice);
        } catch (NumberFormatException | NullPointerException e) {
        }
        try {
            data.perForwardPrice = Float.parseFloat(perForwardPrice);
        } catch (NumberFormatException e) {
        }
        
        // When rewardPlus is false the resource's extended communities are left untouched, not
        // cleared.
        if (rewardPlus) {
            data.setDefaultExtCommunities();
        }
        data.setPriceType(priceType);
        data.setValidTimeline(validTimeline);
        // Runs after every value above has been applied to data.
        data.buildRewardOutput();
    }

    /**
     * Unlike toJsonString, rewardPlus becomes an "extCommunities" array of two objects with types
     * 1 and 2. parseJson does not read this shape back, since it looks only for "rewardPlus".
     */
    public final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("perForwardPrice", perForwardPrice);
            json.put("voucherId", voucherId);
            json.put("orderNo", orderNo);
            if (rewardPlus) {
                JSONArray extComms = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("type", 1);
                extComms.put(item);
                item = new JSONObject();
                item.put("type", 2);
                extComms.put(item);
                json.put("extCommunities", extComms);
            }
            json.put("priceType", priceType);
            json.put("validTimeline", validTimeline);
            if (validRange > 0) {
                json.put("validRange", validRange);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Passing false leaves priceType as it is.
     */
    public final void setExtendedPriceType(boolean extended) {
        if (extended) {
            priceType = 2;
        }
    }
    
    /**
     * For example, setValidity(30, true) gives validRange 30 and validTimeline 1. Passing 0 drops
     * validRange from both JSON forms.
     */
    public final void setValidity(long minute, boolean timeline) {
        validRange = minute;
        validTimeline = timeline ? 1 : 0;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(perForwardPrice);
        dest.writeString(voucherId);
        dest.writeString(orderNo);
        dest.writeString(displayPrice);
        dest.writeByte((byte) (rewardPlus ? 1 : 0));
        dest.writeInt(priceType);
        dest.writeInt(validTimeline);
        dest.writeLong(validRange);
    }

    public static final Parcelable.Creator<ForwardRewardData> CREATOR
            = new Parcelable.Creator<ForwardRewardData>() {
        
        @Override
        public ForwardRewardData createFromParcel(Parcel source) {
            return new ForwardRewardData(source);
        }

        @Override
        public ForwardRewardData[] newArray(int size) {
            return new ForwardRewardData[size];
        }
    };
    
    /**
     * Reads in the order writeToParcel wrote; any nonzero byte counts as true.
     */
    private ForwardRewardData(Parcel in) {
        perForwardPrice = in.readString();
        voucherId = in.readString();
        orderNo = in.readString();
        displayPrice = in.readString();
        rewardPlus = in.readByte() != 0;
        priceType = in.readInt();
        validTimeline = in.readInt();
        validRange = in.readLong();
    }
}
