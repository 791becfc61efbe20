/*
 * Base class for the deposit requests. handleResponse dismisses the wait dialog, reads the reply's
 * status, and hands status 200 to the subclass's onSuccess hook; any other status shows the server
 * message with a confirm callback. buildEncryptedBundle encrypts one value with a caller-supplied
 * key and stores that key as encryptKey, itself encrypted with the certificate CertLoader
 * provides. Subclasses keep their own DepositParams and call handleResponse from their HTTP
 * callbacks.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.v2.result.code.ResultCode;
import com.quararex.youni.R;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class DepositResponseHandler {
    protected BaseActActivity activity;

    public DepositResponseHandler(BaseActActivity activity) {
        this.activity = activity;
    }

    public final void handleResponse(JSONObject responseObj) {
        activity.dismissWaitDialog();
        // Assigned once inside the try, so the confirm callback below can capture it.
        final int code;
        String msg = "";

        try {
            if (null == responseObj) {
                activity.showJsonErrorDialog(R.string.common_json_error);
                return;
            }

            JSONObject jObj = responseObj;
            code = jObj.getInt(ResponseKey.STATUS.getKey());
            if (200 == code) {
                onSuccess(responseObj);
            } else {
                msg = jObj.getString(ResponseKey.MSG.getKey());
                if (String.valueOf(code).equals(ResultCode.NOT_SUPPORT_DEPOSIT_BANKCARD.getCode())) {
                    final boolean switchOn = SendMoneyHelper
                            .isSingleBankSwitchOn(activity);
                    if (switchOn) {
                        msg = "";
                    } else {
                        msg = "";
                    }
                }
                activity.showMessageWithCallback(msg, new BaseDialogActivity.ConfirmCallback() {
                    @Override
                    public final void onConfirm() {
                        // Only status 1030002 acts on confirm. The amount screen refreshes its
                        // balance and stays open, while any other activity returns result 101 and
                        // finishes.
                        if (1030002 == code) {
                            final Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if(activity instanceof DepositKsCiAmountActivity) {
                                ((DepositKsCiAmountActivity)activity).refreshBalance();
                            } else {
                                activity.setResult(101,intent);
                                activity.finish();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A missing status or msg key, or an exception escaping onSuccess, is printed and
            // replaced by a generic error message.
            e.printStackTrace();
            activity.showMessage("返回错误!");
        }
    }

    /**
     * Empty by default. Subclasses override it to read the result object, and it runs only for
     * status 200.
     */
    protected void onSuccess(JSONObject jobj_) {

    }

    /**
     * Each call overwrites encryptKey in the bundle, so the bundle keeps only the last key.
     * DepositSubmitHandler therefore passes the same random key for both of its encrypted fields.
     */
    public final Bundle buildEncryptedBundle(Bundle bundle, String keyName, String data,
                                      String ecrrKey) {
        if (null == bundle)
            bundle = new Bundle();

        X509Certificate cert = CryptoUtils.parseCertificate(CertLoader
                .loadCert(activity));
        String pwdKey = null;
        try {
            pwdKey = ecrrKey;
            // The key is turned into UTF-16LE bytes before certificate encryption. Any failure
            // leaves this method as an unchecked RuntimeException.
            pwdKey = CryptoUtils.encrypt(pwdKey.getBytes("utf-16le"), cert);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String encData = CryptoUtils.encrypt(data, ecrrKey);

        bundle.putString("encryptKey", pwdKey);
        bundle.putString(keyName, encData);

        return bundle;
    }
}
