/*
 * Runs the payment-password recovery flow through a lazily created singleton. queryPwdStatus
 * fetches the account's password state and caches it in pwdStatus. submitUnfreeze later reads the
 * singleton's pwdStatus, so it needs that state to be present. The verify methods send a
 * validation code or card and ID data and hand the raw JSON to the caller, dismissing a shared
 * progress dialog first. Sensitive fields are encrypted with a random key, which is wrapped with
 * the certificate from the SDK cache. reset drops both the cached state and the singleton.
 */
package com.quararex.qp.modules.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.DialogUtils;
import com.quararex.qp.modules.pwd.PwdState;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

public final class PayPwdManager {

    /**
     * Created lazily without synchronization; reset sets it back to null so the next getInstance
     * builds a fresh manager.
     */
    private static PayPwdManager instance;
    private Context context;
    private PwdState pwdStatus;
    /**
     * Shared by verifyValidCode and verifyCardInfo, and each call replaces it, so with overlapping
     * calls only the most recent dialog is still referenced for dismissal.
     */
    protected ProgressDialog progressDialog;

    public PayPwdManager()
    {
        // The context comes from the SDK, not from a caller, so the finishing-Activity checks in
        // the response handlers only have effect when this context is an Activity.
        this.context = QpSdk.getContext();
    }

    public static PayPwdManager getInstance()
    {
        if (instance == null) {
            instance = new PayPwdManager();
        }
        return instance;
    }

    public final PwdState getPwdStatus() {
        return pwdStatus;
    }

    public final void queryPwdStatus(JsonResponseCallback callback) {
        String path = ApiEndpoints.resetPayPwdLegacyPath;
        JsonResponseCallback callback_ = new JsonResponseCallback() {

            @Override
            public final void doResponse(JSONObject json) {
                String str = "json-->" + json;
                int code = json.optInt("status");

                // On codeHttpOk a new PwdState replaces the old one only when a "result" object is
                // present; otherwise the previous state stays. Any other status calls reset, which
                // discards both the state and the singleton.
                if(code == ResultCodes.codeHttpOk) {
                    
                    JSONObject json2 = json.optJSONObject("result");
                    if (json2 != null) {
                        // Every field is read with an opt method, so a missing key becomes 0, ""
                        // or false instead of throwing.
                        pwdStatus = new PwdState();
                        pwdStatus.setErrorCode(json2.optInt("code"));
                        pwdStatus.setPhone(json2.optString("expireTime"));
                        pwdStatus.setValidCode(json2.optString("unFrozenTime"));
                        pwdStatus.setTipVisible(json2.optBoolean("needAppeal"));
                        pwdStatus.setPwdSet(json2.optBoolean("needVerifyBankCardNo"));
                        pwdStatus.setWalletCreated(json2.optBoolean("needVerifyCertNo"));
                        pwdStatus.setSmsSent(json2.optBoolean("needVerifyMobile"));

                    }
                } else {
                    reset();
                }
                // The caller is called after the state update, so it can read getPwdStatus
                // straight away.
                if (callback != null) {
                    callback.doResponse(json);
                }
            }
        };

        new QpHttpClient(context).requestAsync(path, null, null, callback_);
    }

    /**
     * Pure pass-through: sends no parameters, leaves the cached state untouched and hands the raw
     * JSON to the callback.
     */
    public final void queryAppealInfo(JsonResponseCallback callback) {
        String path = ApiEndpoints.sendValidCodePath;
        JsonResponseCallback callback_ = new JsonResponseCallback() {

            @Override
            public final void doResponse(JSONObject json) {
                if (callback != null) {
                    callback.doResponse(json);
                }
            }
        };

        new QpHttpClient(context).requestAsync(path, null, null, callback_);
    }

    public final void submitUnfreeze(String password, final JsonResponseCallback callback) {
        // Reads the singleton's cached state, not this instance's. If no state is stored since
        // creation or reset, this is null and the getters below throw NullPointerException.
        PwdState pwdState = getInstance().pwdStatus;
        String path = ApiEndpoints.resetPayPwdPath;
        Bundle bundle = new Bundle();
        String key = RandomUtils.randomString(24);
        String field = "password";
        // Only the password is encrypted; the phone number and the three values from the cached
        // state are sent in plain form.
        bundle = encryptField(bundle, field, password, key);
        String phoneNumber = QpSdk.getInstance().getCache(). getPhoneNumber();
        bundle.putString("mobile", phoneNumber);
        bundle.putString("certNo", pwdState.getBankName());
        bundle.putString("cardNo", pwdState.getTitle());
        bundle.putString("vaildCode", pwdState.getToken());  
        JsonResponseCallback callback_ = new JsonResponseCallback() {

            @Override
            public final void doResponse(JSONObject json) {
                // A response that arrives after the context Activity has started finishing is
                // dropped, so the caller is never called back against a closing screen.
                if (context != null && (context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }
                
                if (callback != null) {
                    callback.doResponse(json);
                }
            }
        };

        new QpHttpClient(context).requestAsync(path, null, bundle, callback_);
    }

    public final void verifyValidCode(Activity activity, String validCode,
                                      final JsonResponseCallback callback) {
        // The dialog is shown before the request and dismissed in the response handler.
        progressDialog = DialogUtils.showProgressDialog(activity);
        Bundle params = new Bundle();
        params.putString("validCode", validCode);
        String path = ApiEndpoints.checkValidCodePath;
        JsonResponseCallback callback_ = new JsonResponseCallback() {
            @Override
            public final void doResponse(JSONObject json) {
                // The finishing check comes first, so when the Activity is finishing the handler
                // returns without dismissing the dialog or calling back.
                if (context != null && (context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }
                
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (callback != null) {
                    callback.doResponse(json);
                }
            }
        };

        new QpHttpClient(context).requestAsync(path, null, params, callback_);
    }

    public final void verifyCardInfo(Activity activity, String bankCardNo, String className,
                                     final JsonResponseCallback callback) {
        progressDialog = DialogUtils.showProgressDialog(activity);
        Bundle params = new Bundle();
        String key = RandomUtils.randomString(24);
        String field = "cardNo";
        // Each value is sent only when it is longer than one character. The card number is
        // encrypted, and the className argument goes out unencrypted as "certNo". With both values
        // absent, the request carries no parameters.
        if(bankCardNo != null && bankCardNo.length() > 1) {
            params = encryptField(params, field, bankCardNo, key);
        }
        String field2 = "certNo";
        if(className != null && className.length() > 1) {
            params.putString(field2, className);
        }
        String path = ApiEndpoints.checkIdOrCardPath;
        JsonResponseCallback callback_ = new JsonResponseCallback() {
            @Override
            public final void doResponse(JSONObject json) {
                if (context != null && (context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (callback != null) {
                    callback.doResponse(json);
                }
            }
        };

        new QpHttpClient(context).requestAsync(path, null, params,  callback_);
    }

    /**
     * Because this also clears the static instance, callers that keep the old reference go on
     * using a manager that getInstance no longer returns.
     */
    public final void reset() {
        pwdStatus = null;
        instance = null;
    }

    // Encrypts a field value with the given key; the key itself is encrypted with the cached certificate
    private static Bundle encryptField(Bundle params, String field, String value, String des) {
        if (params == null) {
            params = new Bundle();
        }
        // Uses the certificate cached in the SDK rather than loading one from the context, as the
        // other wallet classes do.
        X509Certificate certificate = QpSdk.getInstance().getCache().getCertificate();
        String encryptedKey;

        try {
            encryptedKey = CryptoUtils.encrypt(des.getBytes("utf-16le"), certificate);
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        String str3 = CryptoUtils.encrypt(value, des);
        String key =  "encryptKey";
        // An existing encryptKey is kept, so the first key written wins. Later fields in the same
        // bundle must use the same key to stay decryptable.
        if (!params.containsKey(key)) {
            params.putString(key, encryptedKey);
        }

        params.putString(field, str3);
        return params;
    }
}
