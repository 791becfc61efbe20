/*
 * Obtains a login session for a mobile number and stores what the server returns. requestSession
 * queues the caller's callback under a lock and sends a request only when none is in progress.
 * Device identifiers are encrypted into phoneInfo with the stored DES key fitted to 24 characters.
 * ResponseHandler2 saves the certificate, phone number, sdid, a re-encrypted ticket and the clock
 * offset. It then calls every queued callback with one status and message and, under the same
 * lock, marks the manager idle.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
    public interface ResultCallback {
        void onResult(int status, String errorMsg);
    }
    
    final class ResponseHandler2 implements QpRequest.JsonResponseCallback {
        @Override
        public void doResponse(JSONObject response) {
            response.toString();
            DebugLog.log();

            // Status defaults to codeForbidden and the message to null. On a non-OK status only
            // msg is read. A JSONException anywhere, such as a missing result field, resets the
            // status to codeForbidden, so callers never receive OK after a partial parse.
            int status = ResultCodes.codeForbidden;
            String errorMsg = null;
            try {
                status = response.getInt("status");
                if (status == ResultCodes.codeHttpOk) {
                    JSONObject result = response.getJSONObject("result");
                    // The cached cert entry is removed and the new cert written to cert.txt only
                    // when the result carries one.
                    if (result.has("cert")) {
                        QpSdk.getInstance().getCache().remove("qp_cert");
                        String cert = result.getString("cert");
                        CertLoader.writeFile(context, cert, "cert.txt");
                    }
                    QpSdk.getInstance().getCache().remove("qp_phonenum");
                    String phoneNumber = result.getString("phoneNum");
                    DeviceInfo.savePhoneNumber(phoneNumber);
                    if (result.has("sdid")) {
                        String sdid = result.getString("sdid");
                        Context context = SessionManager.this.context;
                        QpPrefs.putString("qp_sdid", sdid);
                    }

                    // Any old token is dropped from both prefs and cache. The ticket is decrypted
                    // with the device encrypt key, then re-encrypted with the fitted stored DES
                    // key before it is saved as qp_ticket.
                    QpPrefs.remove("qp_token");
                    QpSdk.getInstance().getCache().remove("qp_token");
                    String encryptTicket = result.getString("encryptTicket");
                    String encryptKey = DeviceInfo.getEncryptKey();
                    String ticket = CryptoUtils.decrypt(encryptTicket, encryptKey);
                    String fitted = fitToKeyLength(SecurityManager.getStoredDes());
                    String encrypted = CryptoUtils.encrypt(ticket, fitted);
                    Context context = SessionManager.this.context;
                    QpPrefs.putString("qp_ticket", encrypted);

                    // The stored offset is local time minus server time, both compared as
                    // milliseconds. For example, a local 1000500 and a server 1000000 give 500.
                    long time = Long.parseLong(result.getString("time"));
                    DeviceInfo.saveTimeDistance(System.currentTimeMillis() - time);
                    QpSdk.getInstance().getCache().remove("qp_user_agent");
                } else {
                    errorMsg = response.getString("msg");
                }
            } catch (JSONException e) {
                status = ResultCodes.codeForbidden;
            }

            // Every callback waiting when the response arrives gets the same status and message,
            // in the order the callbacks were queued.
            synchronized (lock) {
                // Callers are cleared when at least one callback was waiting; the in-progress
                // flag is always reset.
                if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
                    for (int i = 0, count = pendingCallbacks.size(); i < count; i++) {
                        pendingCallbacks.get(i).onResult(status, errorMsg);
                    }
                    pendingCallbacks.clear();
                }
                requestInProgress = false;
            }
        }
    }
    private Context context;
    /**
     * Created lazily on the first getInstance call.
     */
    private static SessionManager instance;
    /**
     * Callbacks waiting on the current request; the list is created on first use and emptied after
     * each response.
     */
    private ArrayList<ResultCallback> pendingCallbacks = null;
    /**
     * True from the call that sends a request until its response is handled; while it is true,
     * further calls only queue their callback.
     */
    private boolean requestInProgress = false;
    private final Object lock = new Object();

    private SessionManager() {
        context = QpSdk.getContext();
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * A null callback is not queued, but the call can still send the request.
     */
    public final void requestSession(String mobile, ResultCallback callback) {
        boolean shouldSend;
        synchronized (lock) {
            if (callback != null) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<ResultCallback>();
                }
                pendingCallbacks.add(callback);
            }
            shouldSend = !requestInProgress;
            requestInProgress = true;
        }
        // Only the caller that found the manager idle sends the request.
        if (shouldSend) {
            Bundle data = new Bundle();
            data.putString("mobile", mobile);
            data.putString("appId", DeviceInfo.getAppId());
            String des = SecurityManager.getStoredDes();
            // phoneInfo is built from the IMEI, IMSI, device name, app id and mobile, joined by
            // commas as i,s,d,a,m, and encrypted with the fitted DES key.
            String content = new StringBuilder(String.valueOf(DeviceInfo.getImei())).append(",").append(DeviceInfo.getImsi()).append(",").append(Build.DEVICE).append(",").append(DeviceInfo.getAppId()).append(",").append(mobile).toString();
            String phoneInfo = CryptoUtils.encrypt(content, fitToKeyLength(des));
            data.putString("phoneInfo", phoneInfo);
            Bundle headers = new Bundle();
            // user_seq is six random characters followed by the stored time offset.
            headers.putString("user_seq", new StringBuilder(String.valueOf(RandomUtils.randomString(6))).append(DeviceInfo.getTimeDistance()).toString());
            new QpRequest().requestAsync(ApiEndpoints.authVerifyPath, data, headers, new ResponseHandler2());
        }
    }

    /**
     * Always returns exactly 24 characters. Blank input becomes a random 24-character string,
     * shorter input is padded by padRight, and longer input is cut, so a 30-character key keeps
     * its first 24.
     */
    private static String fitToKeyLength(String des) {
        if (StringHelper.isBlank(des)) {
            des = RandomUtils.randomString(24);
        }
        if (des.length() < 24) {
            des = StringHelper.padRight(des, 24);
        } else if (des.length() > 24) {
            des = des.substring(0, 24);
        }
        return des;
    }
}
