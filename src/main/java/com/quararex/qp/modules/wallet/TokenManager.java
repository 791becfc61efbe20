/*
 * Obtains a login token and fetches member settings. requestToken queues callers' callbacks under
 * a lock and lets only the first caller of a round send the login request. The shared
 * TokenResponseHandler stores the encrypted tokenId, notifies every queued callback with one code
 * and message, and opens a new round. The login payload is a comma-joined device and account
 * string encrypted with the stored ticket, then encrypted again under a random key that is wrapped
 * with the loaded certificate. fetchMemberInfo separately updates the pattern-lock and
 * pay-password preferences.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.qp.QpCache;
import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.youni.R;
import com.quararex.youni.security.SecurityManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenManager {

    private static TokenManager instance;
    /**
     * Guards callbacks and tokenRequested, which requestToken and TokenResponseHandler both read
     * and write.
     */
    private final Object lock;
    private List<TokenCallback> callbacks;
    private Context context;
    /**
     * True while a login round is open. It is set by the first requestToken and cleared only by
     * TokenResponseHandler, so a round that never gets a response keeps every later call just
     * queuing its callback.
     */
    private boolean tokenRequested;

    public static interface TokenCallback {
        void onResult(final int i, final String msg);
    }

    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    private TokenManager() {
        lock = new Object();

        callbacks = null;
        context = null;
        tokenRequested = false;

        context = QpSdk.getContext();
        instance = this;
        callbacks = null;
        tokenRequested = false;
    }

    public final void requestToken(TokenCallback callback) {
        Bundle bundle;
        Bundle bundle2;
        String sign;
        Bundle bundle3;

        boolean shouldRequest;
        synchronized (lock) {
            // A null callback is not queued, but it can still start a request.
            if (callback != null) {
                if (callbacks == null) callbacks = new ArrayList<TokenCallback>();
                callbacks.add(callback);
            }
            // Reading and setting the flag in one locked block lets exactly one caller per round
            // see shouldRequest as true. For example, three concurrent calls queue three callbacks
            // but send a single request.
            shouldRequest = tokenRequested == false;
            tokenRequested = true;
        }

        if (shouldRequest) {

            bundle = new Bundle();

            QpCache qpCache = QpSdk.getInstance().getCache();
            // The plain payload is the phone number, IMEI, IMSI, app id and an 8-character random
            // suffix, joined by commas; a null phone number becomes "null".
            String str2 = new StringBuilder(String.valueOf(qpCache.getPhoneNumber())).append(",")
                    .append(qpCache.getImei()).append(",").append(DeviceInfo.getImsi()).append(",")
                    .append(DeviceInfo.getAppId()).append(",").append(RandomUtils.randomString(8))
                    .toString();

            String des = QpPrefs.getString("qp_ticket", "");
            des = DeviceInfo.encryptData(des);
            // A missing ticket, or one shorter than 24 characters after encryptData, cannot supply
            // the 24-character key used below. Instead of sending, a codeCardInvalid response with
            // a fixed message is passed through a new TokenResponseHandler. That handler notifies
            // and clears the queued callbacks and resets tokenRequested.
            if (TextUtils.isEmpty(des) || des.length() < 24) {
                TokenResponseHandler tokenResponseHandler = new TokenResponseHandler();
                String responseJson = DeviceInfo.buildResponseJson(ResultCodes.codeCardInvalid,
                        ResultCodes.codeCardInvalid, "你的手机需要重新认证，请回到首页重新认证");

                try {
                    tokenResponseHandler.doResponse(new JSONObject(responseJson));
                } catch (JSONException e) {
                }

                return;
            }

            // Only the first 24 characters of the processed ticket serve as the key. The plain
            // phone number and app id are then appended after the ciphertext, separated by commas.
            sign = CryptoUtils.encrypt(str2, des.substring(0, 24));
            sign = new StringBuilder(String.valueOf(sign)).append(",")
                    .append(qpCache.getPhoneNumber()).append(",").append(DeviceInfo.getAppId())
                    .toString();

            bundle3 = buildEncryptedBundle(sign);
            if (bundle3 != null) bundle.putAll(bundle3);

            // Carries user_agent and a user_seq made of 6 random characters followed by the time
            // distance.
            bundle2 = new Bundle();
            bundle2.putString("user_agent", qpCache.getUserAgent());
            bundle2.putString("user_seq",
                    new StringBuilder(String.valueOf(RandomUtils.randomString(6)))
                            .append(DeviceInfo.getTimeDistance()).toString());
            new QpRequest().requestAsync(ApiEndpoints.loginPath, bundle, bundle2, new TokenResponseHandler());
        }
    }

    /**
     * Encrypts the already encrypted sign string a second time under a fresh random 24-character
     * key. That key's UTF-16LE bytes are encrypted with the certificate loaded from the context,
     * and both results are returned as encryptKey and encryptParams.
     */
    private Bundle buildEncryptedBundle(String data) {
        Bundle bundle = new Bundle();
        X509Certificate certificate = CryptoUtils.parseCertificate(CertLoader.loadCert(context));
        String des = RandomUtils.randomString(24);
        String encryptedKey;
        try {
            encryptedKey = CryptoUtils.encrypt(des.getBytes("utf-16le"), certificate);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        data = CryptoUtils.encrypt(data, des);
        bundle.putString("encryptKey", encryptedKey);
        bundle.putString("encryptParams", data);
        return bundle;
    }

    public final void fetchMemberInfo(JsonResponseCallback callback) {
        Bundle queryPairs = new Bundle();
        Bundle httpHeaders = new Bundle();
        httpHeaders.putString("user_agent", QpSdk.getInstance().getCache().getUserAgent());
        httpHeaders.putString(
                "user_seq",
                new StringBuilder(String.valueOf(RandomUtils.randomString(6)))
                        .append(DeviceInfo.getTimeDistance()).toString());
        String path = ApiEndpoints.getInfoPath;
        JsonResponseCallback callback_ = new JsonResponseCallback() {

            @Override
            public final void doResponse(JSONObject json) {
                int errorCode = ResultCodes.codeForbidden;

                try {
                    int code = json.getInt("status");
                    if (code == ResultCodes.codeHttpOk) {
                        JSONObject result = json.getJSONObject("result");
                        // needPwdLock defaults to true, so a result without memberInfo turns the
                        // pattern lock on; a memberInfo status of 1 is the only value that turns
                        // it off.
                        boolean needPwdLock = true;
                        boolean needPwdPay = false;
                        if (result.optJSONObject("memberInfo") != null) {
                            JSONObject memberInfo = result.optJSONObject("memberInfo");
                            needPwdLock = memberInfo.optInt("status") == 1 ? false : true;
                            needPwdPay = memberInfo.optBoolean("needPwdPay");
                        }

                        // When the pattern lock is needed, needPwdPay is forced to false whatever
                        // the server sent. For example, status 0 with needPwdPay true stores lock
                        // true and pay false.
                        if (needPwdLock) {
                            QpPrefs.putBoolean("qp_need_pattern_lock", true);
                            needPwdPay = false;
                        } else {
                            QpPrefs.putBoolean("qp_need_pattern_lock", false);
                        }

                        DeviceInfo.setNeedPwdPay(needPwdPay);
                        // The fetch flag is cleared only when a codeHttpOk response parses fully;
                        // any other outcome leaves it unchanged.
                        QpPrefs.putBoolean("qp_need_fetch_user_info", false);
                    }
                } catch (JSONException json2) {
                    errorCode = ResultCodes.codeForbidden;
                    Toast.makeText(context, R.string.err_1006, Toast.LENGTH_SHORT).show();
                }
                if(callback != null)
                    callback.doResponse(json);
            }
        };

        new QpHttpClient(context).requestAsync(path, httpHeaders, queryPairs, callback_);
    }

    final class TokenResponseHandler implements JsonResponseCallback {

        @Override
        public final void doResponse(final JSONObject json) {

            // code starts as codeForbidden, and any JSONException sets it back to that value. In
            // that case msg is always null, because msg is assigned only as the last step of the
            // failure branch.
            int code = ResultCodes.codeForbidden;
            String msg = null;

            try {
                code = json.getInt("status");
                if (code == ResultCodes.codeHttpOk) {
                    // The old token is removed from the cache before the newly encrypted one is
                    // stored in preferences.
                    QpSdk.getInstance().getCache().remove("qp_token");
                    String des = SecurityManager.getStoredDes();
                    // Normalizes the key to exactly 24 characters. A blank stored key is replaced
                    // by a random one, a shorter key is padded by padRight, and a longer key is
                    // cut; for example, a 30-character key keeps its first 24 characters.
                    if (StringHelper.isBlank(des)) des = RandomUtils.randomString(24);

                    if (des.length() < 24) {
                        des = StringHelper.padRight(des, 24);
                    } else if (des.length() > 24) {
                        des = des.substring(0, 24);
                    }

                    String tokenId = json.getJSONObject("result").getString("tokenId");
                    tokenId = CryptoUtils.encrypt(tokenId, des);

                    QpPrefs.putString("qp_token", tokenId);
                } else {
                    msg = json.getString("msg");
                }
            } catch (JSONException json2) {
                code = ResultCodes.codeForbidden;
            }

            // Notifying and resetting happen in one locked block. A requestToken racing with this
            // handler either joins the list before it is cleared and gets notified, or sees
            // tokenRequested as false and starts a new round.
            synchronized (lock) {
                if (callbacks != null && callbacks.size() > 0) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        callbacks.get(i).onResult(code, msg);
                    }
                    callbacks.clear();
                }
                tokenRequested = false;
            }
        }
    }
}
