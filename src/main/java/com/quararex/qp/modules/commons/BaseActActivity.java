/*
 * Base screen for activities that talk to the server. It turns each JSON response into either a
 * message or a call to the subclass's onSuccess. Back-button clicks and the back key both go to
 * returnToTarget, which opens targetActivity if it is set and then finishes. It also builds
 * request bundles in which one parameter is encrypted with a random key, and that key is in turn
 * encrypted with a loaded certificate.
 */
package com.quararex.qp.modules.commons;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.quararex.qp.QpSdk;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.CertLoader;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public abstract class BaseActActivity extends BaseDialogActivity implements JsonResponseCallback {
    /**
     * When this is null, returnToTarget only finishes this activity; otherwise it starts this
     * class first and then finishes.
     */
    public Class<?> targetActivity; //默认的返回目标

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static QpSdk getSession() {
        return QpSdk.getInstance();
    }

    @Override
    public void onBackClick(final View v) {
        returnToTarget();
    }

    protected abstract void onSuccess(JSONObject jsonObject);

    @Override
    public void doResponse(final JSONObject jsonObject) {
        // The wait dialog is dismissed before any check, so it closes on every path, including
        // null and malformed responses.
        dismissWaitDialog();
        try {
            if (jsonObject == null) {
                showMessage("返回错误!");
            } else {
                // The status field is compared with 200; a missing status or message key throws
                // and is caught, so the user then sees a generic error.
                if (HttpURLConnection.HTTP_OK != jsonObject.getInt(ResponseKey.STATUS.getKey())) {
                    showMessage(jsonObject.getString(ResponseKey.MSG.getKey()));
                } else {
                    onSuccess(jsonObject);
                }
            }
        } catch (Exception e) {
            showMessage("返回错误!");
        }
    }

    public void returnToTarget() {
        if (targetActivity == null) {
            this.finish();
        } else {
            final Intent intent = new Intent();
            intent.setClass(this, targetActivity);
            this.startActivity(intent);
            this.finish();
        }
    }

    public final void logoutSession() {
        // Only opens the wallet tab through YouNiLauncher; this activity is not finished here.
        YouNiLauncher.openWalletTab(this);
    }

    public static String buildBankName(final UserInfo user) {
        return BankIconUtils.buildBankName(user);
    }

    public void onResultCode(final int resultCode) {

    }

    /**
     * Back key goes to the target once per press, and the key is consumed so the default back
     * handling does not run as well.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                returnToTarget();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final Bundle encryptBundle(final Bundle parameters, final String encryptParam, final String plainText) {
        // A fresh 24-character random key is made on each call, so every encrypted request uses
        // its own key.
        return encryptBundleWithKey(parameters, encryptParam, plainText, RandomUtils.randomString(24));
    }

    private Bundle encryptBundleWithKey(final Bundle parameters, final String encryptParam, final String plainText,
            final String key) {
        // A non-null bundle is filled in place and returned, so the caller's own bundle gains the
        // two new entries.
        final Bundle paramObj = null == parameters ? new Bundle() : parameters;
        final X509Certificate cert = CryptoUtils.parseCertificate(CertLoader.loadCert(this));
        final String encryptedKey;
        try {
            // The key is taken as UTF-16LE bytes and encrypted with the certificate; any failure
            // is rethrown unchecked, so no bundle is returned.
            encryptedKey = CryptoUtils.encrypt(key.getBytes("utf-16le"), cert);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The plain text is encrypted with the same key string and stored under the caller's
        // parameter name, next to encryptKey.
        final String content = CryptoUtils.encrypt(plainText, key);
        paramObj.putString("encryptKey", encryptedKey);
        paramObj.putString(encryptParam, content);
        return paramObj;
    }
}
