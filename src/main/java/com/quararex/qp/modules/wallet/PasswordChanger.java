/*
 * Changes the payment password by sending the new and the current password to one endpoint, both
 * encrypted under a single freshly generated 24-character key. The inherited
 * buildEncryptedBundleWithKey does the encryption, and the inherited context is used for the
 * request. The asynchronous response is reported through ChangePasswordCallback as a success flag
 * plus a message.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;

import org.json.JSONObject;

/**
 * Handles changing the payment password.
 * Both passwords are encrypted with one random key and sent to modifyPayPwdAltPath.
 */
public final class PasswordChanger extends CryptoHelper {

    public PasswordChanger(Context appContext) {
        super(appContext);
    }

    /**
     * Change payment password.
     * @param newPassword the new password to set
     * @param currentPassword the current password for verification
     * @param callback result callback
     */
    public final void changePassword(final String newPassword, final String currentPassword,
                                     final ChangePasswordCallback callback) {
        Bundle params = new Bundle();
        // One key is generated per call and must be passed to both encryption calls below, so that
        // both fields are encrypted under the same key.
        String aesKey = RandomUtils.randomString(24);
        params = buildEncryptedBundleWithKey(params, "password", newPassword, aesKey);
        params = buildEncryptedBundleWithKey(params, "oldPassword", currentPassword, aesKey);

        QpHttpClient request = new QpHttpClient(context);
        request.requestAsync(ApiEndpoints.modifyPayPwdAltPath, null, params,
                new JsonResponseCallback() {
                    @Override
                    public final void doResponse(JSONObject json) {
                        int status = json.optInt("status");
                        // Only a status equal to codeHttpOk counts as success. A missing "status"
                        // reads as 0 through optInt, and any other status reports failure with the
                        // server's "msg", which is "" when absent. When the callback is null, the
                        // result is dropped.
                        if (status == ResultCodes.codeHttpOk && callback != null) {
                            callback.onChangeResult(true, "\u4fee\u6539\u6210\u529f");
                        } else if (callback != null) {
                            callback.onChangeResult(false, json.optString("msg"));
                        }
                    }
                });
    }

    /**
     * On success the message is a fixed text; on failure it is whatever the server sent as "msg".
     */
    public interface ChangePasswordCallback {
        void onChangeResult(boolean success, String message);
    }
}
