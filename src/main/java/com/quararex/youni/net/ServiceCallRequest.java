/*
 * Packs a service call into one encrypted body. The constructor gathers device and account details
 * plus the service, action and parameters into a JSON object. It encrypts that object with a key
 * from AppInfo.getAppLabel, Base64-encodes it and stores the UTF-8 bytes as an octet-stream body.
 * getPath returns null.
 */
package com.quararex.youni.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.sdw.woa.secret.LicenseKeyLoader;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCallRequest extends BaseRequest {

    public ServiceCallRequest(String service, String action, Map<String, String> param) {
        contentType = "application/octet-stream";
        JSONObject json = new JSONObject();
        // The two try blocks are separate, so a failure while collecting device fields still lets
        // service, action and param be added and the body be set.
        try {
            Context ctx = AppContext.getInstance();
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
            json.put("time", System.currentTimeMillis());
            json.put("imei", imei);
            json.put("phone", AccountUtils.getSelfPhoneNumber());
            json.put("sdid", AccountUtils.getNumAccount());
            // loadLicense runs before productId is read, so channelid holds the loaded value.
            LicenseKeyLoader.loadLicense(ctx);
            json.put("channelid", LicenseKeyLoader.productId);
            json.put("versionCode", UserAgentUtils.versionCode);
            json.put("versionName", UserAgentUtils.versionName);
            json.put("device", UserAgentUtils.getDevice());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("service", service);
            json.put("action", action);
            JSONObject paramObj = new JSONObject();
            // param must be non-null. Each entry is copied as a string value, and an empty map
            // gives "param":{}.
            for (String k : param.keySet()) {
                paramObj.put(k, param.get(k));
            }
            json.put("param", paramObj);

            // body is the encrypted JSON, Base64 encoded
            String encrypted = CryptoUtils.encodeBase64(
                    CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), json
                            .toString().getBytes("utf-8")));
            // The body holds the Base64 text as UTF-8 bytes, not the raw ciphertext. If anything
            // in this second try block fails first, setBody is skipped.
            setBody(encrypted.getBytes("utf-8"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
	public final String getPath() {
		return null;
	}

}
