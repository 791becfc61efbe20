package com.quararex.youni.net;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.api.UrlUtils;

import org.json.JSONObject;

public class LocationUploadRequest extends BaseRequest {
    
    /**
     * The JSON record is encrypted with the app label as key, encoded, and then sent as an
     * octet-stream body.
     */
    public LocationUploadRequest(Location location, String logTime) {
        setUrl(UrlUtils.appendSdid("http://address.service.example/llbs.do"));
        setContentType("application/octet-stream");
        final JSONObject content = new JSONObject();
        try {
             content.put("Phone", AccountUtils.getSelfPhoneNumber());
             content.put("Sdid", AccountUtils.getNumAccount());
             content.put("Log_time", logTime);
             content.put("Longitude", location.getLongitude());
             content.put("Latitude", location.getLatitude());
             final Bundle extras = location.getExtras();
             // Address is added only when the location extras carry a non-empty one.
             if (extras != null) {
                 final String address = extras.getString(LocationHelper.keyAddress);
                 // 没有地址时不记录Address字段
                 if (!TextUtils.isEmpty(address)) {
                     content.put("Address", address);
                 }
             }
             final byte[] encrypted = CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), 
                     content.toString().getBytes("utf-8"));
             final String encoded = CryptoUtils.encode(encrypted);
             setBody(encoded.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final String getPath() {
        return null;
    }
    
}
