/*
 * Sets the initial payment password and reports the outcome through SetPasswordCallback. The
 * password is encrypted with a random 24-character key, and that key is itself encrypted with the
 * certificate loaded from the context. Both go to the activation endpoint together with the cached
 * phone number. The asynchronous response becomes a success flag and a message.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.ResultCodes;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Handles setting the payment password.
 * Calls activePath API with the encrypted password.
 */
public final class PayPasswordSetter {

    private Context context;

    public PayPasswordSetter(Context appContext) {
        this.context = appContext;
    }

    /**
     * Set the payment password via the activePath API.
     * @param password the raw payment password
     * @param callback result callback
     */
    public final void setPayPassword(String password, final SetPasswordCallback callback) {
        Bundle params = new Bundle();
        String desKey = RandomUtils.randomString(24);
        params = encryptField(params, "password", password, desKey);
        // The cached phone number is sent under the "trueName" parameter.
        String phone = QpSdk.getInstance().getCache().getPhoneNumber();
        params.putString("trueName", phone);

        QpHttpClient request = new QpHttpClient(context);
        request.requestAsync(ApiEndpoints.activePath, null, params,
                new JsonResponseCallback() {
                    @Override
                    public final void doResponse(JSONObject json) {
                        int status = json.optInt("status");
                        // Only codeHttpOk counts as success; a missing status reads as 0 and takes
                        // the failure branch with the server's "msg".
                        if (status == ResultCodes.codeHttpOk) {
                            if (callback != null) {
                                callback.onResult(true, "\u94b1\u5305\u5bc6\u7801\u8bbe\u7f6e\u6210\u529f");
                            }
                        } else if (callback != null) {
                            callback.onResult(false, json.optString("msg"));
                        }
                    }
                });
    }

    /**
     * Applies two layers of encryption. The field value is encrypted with the symmetric key, and
     * the key's UTF-16LE bytes are encrypted with the certificate, so the receiver needs the
     * certificate's private key to recover the symmetric key. A null params gets a new Bundle, and
     * the certificate is loaded and parsed on every call.
     */
    private Bundle encryptField(Bundle params, String field, String value, String desKey) {
        if (params == null) {
            params = new Bundle();
        }
        X509Certificate certificate =
                CryptoUtils.parseCertificate(CertLoader.loadCert(context));
        String encryptedKey;
        try {
            // Any failure here, whether an unsupported charset or an error from CryptoUtils, is
            // rethrown unchecked. It therefore escapes setPayPassword instead of reaching the
            // callback.
            encryptedKey = CryptoUtils.encrypt(desKey.getBytes("utf-16le"), certificate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String encryptedValue = CryptoUtils.encrypt(value, desKey);
        // Each call overwrites encryptKey, so encrypting several fields into one bundle only works
        // if every call uses the same key.
        params.putString("encryptKey", encryptedKey);
        params.putString(field, encryptedValue);
        return params;
    }

    public interface SetPasswordCallback {
        void onResult(boolean success, String message);
    }
}
