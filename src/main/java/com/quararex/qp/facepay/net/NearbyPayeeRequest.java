/*
 * Builds the request for payees near a given location. getPath reads the current account number
 * and the location's latitude and longitude when it is called, and returns them as a JSON string;
 * the content type is set to octet-stream.
 */
package com.quararex.qp.facepay.net;

import android.location.Location;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPayeeRequest extends BaseRequest {
    
    private static final long serialVersionUID = -5338321964033701906L;
    private Location location;
    
    /**
     * loc is only stored here and read later in getPath, so it must be non-null by then.
     */
    public NearbyPayeeRequest(Location loc) {
        super();
        this.location = loc;
        setUrl("https://api.example/pay_lbs/query_payee");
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
