/*
 * Sends a password check to the pay-password endpoint. The password is encrypted through
 * CryptoHelper and sent under the password key, with the encrypted key alongside it.
 */
package com.quararex.qp.modules.wallet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;

import org.json.JSONObject;

public final class PasswordSubmitter extends CryptoHelper {
    public interface PasswordCallback {
        void onResult(JSONObject result);
    }
    
    public PasswordSubmitter(Context context) {
        super(context);
    }

    public final void submitPassword(String password, final PasswordCallback callback) {
        Bundle data = buildEncryptedBundle(new Bundle(), "password", password);
        
        QpHttpClient client = new QpHttpClient(context);
        String url = ApiEndpoints.checkPayPwdPath;
        QpRequest.JsonResponseCallback cb = new QpRequest.JsonResponseCallback() {
            @Override
            public void doResponse(JSONObject response) {
                // The result is delivered unless the context is an activity that is finishing; a
                // null or non-activity context always receives it.
                if (context==null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    callback.onResult(response);
                }
            }
        };
        // The request runs asynchronously, so submitPassword returns before the callback runs.
        client.requestAsync(url, null, data, cb);
    }
}
