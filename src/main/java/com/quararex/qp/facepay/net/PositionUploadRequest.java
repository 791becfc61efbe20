/*
 * Builds the request that uploads a position. getPath reads the current account number and the
 * location's coordinates at call time and returns them as a JSON string; the content type is
 * octet-stream.
 */
package com.quararex.qp.facepay.net;

import android.location.Location;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionUploadRequest extends BaseRequest {
    
    private static final long serialVersionUID = 5020588402776459419L;
    private Location location;
    
    /**
     * The location is read only in getPath, so it must be non-null when that runs.
     */
    public PositionUploadRequest(Location loc) {
        super();
        this.location = loc;
        setUrl("https://api.example/pay_lbs/upload_position");
        setContentType("application/octet-stream");
    }

    @Override
    public final String getPath() {
        String sdid = AccountUtils.getNumAccount();
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", sdid);
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
