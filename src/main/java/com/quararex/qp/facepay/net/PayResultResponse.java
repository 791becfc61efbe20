/*
 * Reads only resultCode from a payment-result reply; isSuccess reports whether it was "0".
 */
package com.quararex.qp.facepay.net;

import android.text.TextUtils;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResultResponse extends BaseResponse {

    private String resultCode;

    @Override
    public final void parseBody(final String body) throws HttpException {
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                // An empty or malformed body, or a missing key, leaves resultCode null, so
                // isSuccess returns false.
                resultCode = json.getString("resultCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void begin() {
    }
    
    public final boolean isSuccess() {
        return "0".equals(resultCode);
    }
}
