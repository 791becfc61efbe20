/*
 * Holds coordinates, three place names and a radius, usually taken from an Android Location and
 * its extras. It converts them into a URL query string, a flat JSON string that parseJson reads
 * back, a nested request JSON object, a LocationInfo set on a WineResource, and a Parcel. The
 * Parcel writer and the private Parcel constructor must keep the same field order.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.lbs.LocationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a post was made, as coordinates plus optional place names.
 */
public class LocationData implements Parcelable {
    
    double longitude;
    
    double latitude;
    
    String countryName;
    
    String adminName;
    
    String featureName;
    
    int radius;
    
    public LocationData() {
    }
    
    /**
     * The Location must carry a non-null extras bundle, because getString is called on it
     * directly. A name missing from the bundle is stored as null.
     */
    public LocationData(Location location, int radius) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        Bundle extras = location.getExtras();
        countryName = extras.getString(LocationHelper.keyCountryName);
        adminName = extras.getString(LocationHelper.keyAdmin);
        featureName = extras.getString(LocationHelper.keyFeature);
        // The radius argument is stored as given.
        this.radius = radius;
    }
    
    /**
     * Place names are URL-encoded as UTF-8 and left out when empty. Coordinates and radius are
     * always included, for example "lng=121.5&lat=31.2&radius=0".
     */
    public final String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            // StringBuilder appends the double as Double.toString, so a longitude of 121.5 gives
            // "lng=121.5" and a NaN gives "lng=NaN".
            sb.append("lng=").append(longitude);
            sb.append("&lat=").append(latitude);
            if (!TextUtils.isEmpty(countryName)) {
                // URLEncoder turns spaces into "+" and other non-ASCII bytes into %XX escapes, so
                // "New York" is sent as "New+York".
                sb.append("&countryName=").append(URLEncoder.encode(countryName, "UTF-8"));
            }
            if (!TextUtils.isEmpty(adminName)) {
                sb.append("&adminName=").append(URLEncoder.encode(adminName, "UTF-8"));
            }
            if (!TextUtils.isEmpty(featureName)) {
                sb.append("&featureName=").append(URLEncoder.encode(featureName, "UTF-8"));
            }
            sb.append("&radius=").append(radius);
        } catch (UnsupportedEncodingException e) {
            // If encoding throws, whatever was appended before the failing name is still returned,
            // without the radius.
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    final String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // put rejects NaN with a JSONException, and parseJson stores NaN when lng or lat is
            // absent. The remaining keys are then skipped, but the partial object is still
            // serialized. A null name passed to put leaves that key out.
            json.put("lng", longitude);
            json.put("lat", latitude);
            json.put("countryName", countryName);
            json.put("adminName", adminName);
            json.put("featureName", featureName);
            json.put("radius", radius);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * optDouble gives NaN, not 0, for a missing lng or lat. Missing names become empty strings.
     */
    final void parseJson(String json) {
        try {
            // A malformed string throws here, so every field keeps its previous value.
            JSONObject jsonObj = new JSONObject(json);
            longitude = jsonObj.optDouble("lng");
            latitude = jsonObj.optDouble("lat");
            countryName = jsonObj.optString("countryName");
            adminName = jsonObj.optString("adminName");
            featureName = jsonObj.optString("featureName");
            // A missing radius reads back as 0.
            radius = jsonObj.optInt("radius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    final void applyTo(WineResource resource) {
        LocationInfo info = new LocationInfo(longitude, latitude, radius);
        // featureName is stored as the address locality, not as a separate feature field.
        LocationInfo.AddressInfo detail = new LocationInfo.AddressInfo();
        detail.adminArea = adminName;
        detail.country = countryName;
        detail.locality = featureName;
        info.address = detail;
        resource.setLocation(info);
    }

    /**
     * Request form nests the names under "location", unlike the flat toJsonString form, so the two
     * cannot be parsed by each other's reader.
     */
    public final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The same NaN rule as in toJsonString applies here: a failed put stops the remaining
            // keys, and the partial object is returned rather than null.
            json.put("lng", longitude);
            json.put("lat", latitude);
            JSONObject location = new JSONObject();
            location.put("countryName", countryName);
            location.put("adminName", adminName);
            location.put("featureName", featureName);
            json.put("location", location);
            json.put("radius", radius);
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
        // The private Parcel constructor reads the fields back in exactly this order, so the two
        // must change together.
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(countryName);
        dest.writeString(adminName);
        dest.writeString(featureName);
        dest.writeInt(radius);
    }

    public static final Parcelable.Creator<LocationData> CREATOR
            = new Parcelable.Creator<LocationData>() {
        
        @Override
        public LocationData createFromParcel(Parcel source) {
            return new LocationData(source);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
    
    private LocationData(Parcel in) {
        longitude = in.readDouble();
        latitude = in.readDouble();
        countryName = in.readString();
        adminName = in.readString();
        featureName = in.readString();
        radius = in.readInt();
    }
}
