/*
 * Sends wallet transfers to one payee, to several payees in one request, or as payment of a
 * merchant order. Each request encrypts the payment password and an empty acceptPassword under one
 * random 24-character key, which is itself encrypted with the certificate loaded from the context.
 * It adds the amount, the payee and a requestId built from the time distance plus 6 random
 * characters, and posts asynchronously. Responses become TransferCallback calls: onSuccess with a
 * bill number, onBatchResult with per-payee arrays, or onFailure with a status and message.
 */
package com.quararex.qp.modules.wallet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.youni.utils.AccountUtils;

import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles single transfer, C2C payment, and batch transfer operations.
 */
public final class TransferService {

    private Context context;

    public TransferService(Context appContext) {
        this.context = appContext;
    }

    /**
     * batchTransfer reports through onBatchResult or onFailure; transfer and payMerchantOrder
     * report through onSuccess or onFailure.
     */
    public interface TransferCallback {
        void onSuccess(String billNo, String msg);
        void onFailure(int errorCode, String errorMsg);
        void onBatchResult(String[] billNos, String[] errorMsgs);
    }

    /**
     * Requests carry getLabel, not name(), so the constant C2C_PWAYMENT sends "C2C_PAYMENT". The
     * numeric code has no accessor.
     */
    public enum TransferType {
        COMMON(1, "COMMON"),
        C2C_PWAYMENT(4, "C2C_PAYMENT"),
        SJQ_DS(6, "SJQ_DS"),
        FX_DS(7, "FX_DS"),
        DANGMIANFU(9, "DANGMIANFU");

        private String label;
        private int code;

        private TransferType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }
    }

    /**
     * Batch transfer to multiple payees.
     */
    public final void batchTransfer(String[] payeeMobiles, String password, String amount,
                                     final TransferCallback callback) {
        Bundle params = new Bundle();
        // Both fields must use this one key, because each encryptField call overwrites encryptKey;
        // a second key would leave the password undecryptable.
        String desKey = RandomUtils.randomString(24);

        // Encrypt password
        params = encryptField(params, "password", password, desKey);
        // Encrypt an empty acceptPassword
        params = encryptField(params, "acceptPassword", "", desKey);

        params.putString("amount", amount);

        // Join payee mobiles with comma
        StringBuilder sb = new StringBuilder();
        // payeeMobiles must not be null, and an empty array sends an empty payeeMobile. Each
        // number has its country code stripped, and three payees become "m1,m2,m3" with no
        // trailing comma.
        int len = payeeMobiles.length;
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(AccountUtils.stripCountryCode(payeeMobiles[i]));
        }
        params.putString("payeeMobile", sb.toString());
        // requestId is the time distance followed by 6 random characters, so each submission
        // differs.
        params.putString("requestId", new StringBuilder(String.valueOf(DeviceInfo.getTimeDistance()))
                .append(RandomUtils.randomString(6)).toString());

        QpHttpClient request = new QpHttpClient(context);
        request.requestAsync(ApiEndpoints.transfersPath, null, params,
                new JsonResponseCallback() {
                    @Override
                    public final void doResponse(JSONObject json) {
                        // A null response becomes onFailure(-1) with a fixed message.
                        if (json == null) {
                            if (callback != null) {
                                callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                            }
                            return;
                        }

                        int status = json.optInt("status");
                        if (status == ResultCodes.codeHttpOk) {
                            // The result arrays follow the input order. A payee the server did not
                            // report keeps null in both arrays, and every other index has exactly
                            // one of billNo or errorMsg set.
                            int count = payeeMobiles.length;
                            String[] billNos = new String[count];
                            String[] errorMsgs = new String[count];
                            try {
                                // result is an array of objects keyed by stripped payee numbers.
                                // For each object, the first payee whose key it contains is filled
                                // in, and the inner loop then stops.
                                JSONArray array = json.getJSONArray("result");
                                int size = array.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    // Find matching payee
                                    for (int j = 0; j < count; j++) {
                                        JSONObject payeeResult;
                                        try {
                                            payeeResult = obj.getJSONObject(
                                                    AccountUtils.stripCountryCode(payeeMobiles[j]));
                                        } catch (JSONException e) {
                                            // A key missing from this object only skips that
                                            // payee.
                                            continue;
                                        }
                                        // A missing returnCode, billNo or returnMsg throws to the
                                        // outer catch. That turns the whole batch into
                                        // onFailure(-1), even when earlier payees were already
                                        // filled in.
                                        if ("0".equals(payeeResult.getString("returnCode"))) {
                                            billNos[j] = payeeResult.getString("billNo");
                                        } else {
                                            errorMsgs[j] = payeeResult.getString("returnMsg");
                                        }
                                        break;
                                    }
                                }
                                if (callback != null) {
                                    callback.onBatchResult(billNos, errorMsgs);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                                }
                            }
                        } else if (status == 2) {
                            // Status 2 gets a fixed network message rather than a parsed server
                            // error.
                            callback.onFailure(status, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u68c0\u67e5\u624b\u673a\u7f51\u7edc\u662f\u5426\u6b63\u5e38");
                        } else {
                            String errorMsg = ErrorMessageParser.parseError(json).toString();
                            if (callback != null) {
                                callback.onFailure(status, errorMsg);
                            }
                        }
                    }
                });
    }

    /**
     * Transfer to a single payee.
     */
    public final void transfer(String payeeMobile, String password, String amount,
                                final TransferCallback callback, TransferType transferType, String memo) {
        Bundle params = new Bundle();
        String desKey = RandomUtils.randomString(24);

        params = encryptField(params, "password", password, desKey);
        params = encryptField(params, "acceptPassword", "", desKey);

        params.putString("amount", amount);
        // Unlike the batch and merchant paths, the single payee goes through normalizeNumber
        // rather than stripCountryCode.
        params.putString("payeeMobile", AccountUtils.normalizeNumber(payeeMobile));
        params.putString("requestId", new StringBuilder(String.valueOf(DeviceInfo.getTimeDistance()))
                .append(RandomUtils.randomString(6)).toString());
        // transferType must not be null, since its label goes into the request.
        params.putString("transferType", transferType.getLabel());
        // The memo is sent only when it is non-empty.
        if (!TextUtils.isEmpty(memo)) {
            params.putString("memo", memo);
        }

        // A null password selects transferWmPath, and any non-null one, even an empty one, selects
        // transferPath.
        String path = password == null ? ApiEndpoints.transferWmPath : ApiEndpoints.transferPath;
        QpHttpClient request = new QpHttpClient(context);
        request.requestAsync(path, null, params, new JsonResponseCallback() {
            @Override
            public final void doResponse(JSONObject json) {
                // A response that arrives after the context Activity has started finishing is
                // dropped without calling back.
                if (context != null && (context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }

                if (json == null) {
                    if (callback != null) {
                        callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                    }
                    return;
                }

                int status = json.optInt("status");
                // On success only the bill number is passed; the message argument is always null
                // on this path.
                if (status == ResultCodes.codeHttpOk) {
                    try {
                        JSONObject result = json.getJSONObject("result");
                        String billNo = result.getString("billNo");
                        if (callback != null) {
                            callback.onSuccess(billNo, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                        }
                    }
                } else if (status == 2 || status == 3) {
                    callback.onFailure(status, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u68c0\u67e5\u624b\u673a\u7f51\u7edc\u662f\u5426\u6b63\u5e38");
                } else {
                    String errorMsg = ErrorMessageParser.parseError(json).toString();
                    if (callback != null) {
                        callback.onFailure(status, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Pay to merchant order.
     */
    public final void payMerchantOrder(OrderRecord order, String password, String appId,
                                        final TransferCallback callback, boolean isOfflinePayment) {
        Bundle params = new Bundle();
        String desKey = RandomUtils.randomString(24);

        params = encryptField(params, "password", password, desKey);
        params = encryptField(params, "acceptPassword", "", desKey);

        // The order's fields are reused as follows: getCover supplies the amount, getContent the
        // payee number, getDescription the merchant order id and getUrl the memo.
        params.putString("amount", order.getCover());
        params.putString("payeeMobile", AccountUtils.stripCountryCode(order.getContent()));
        params.putString("requestId", new StringBuilder(String.valueOf(DeviceInfo.getTimeDistance()))
                .append(RandomUtils.randomString(6)).toString());

        if (order.getImage().length() < 128) {
            order.getImage().length();
        }

        params.putString("productDesc", "\u4ea4\u6613\u5546\u54c1");
        params.putString("merchantOrderId", order.getDescription());
        // Offline payments send the SJQ_DS label, and all others send C2C_PAYMENT.
        if (isOfflinePayment) {
            params.putString("transferType", TransferType.SJQ_DS.getLabel());
        } else {
            params.putString("transferType", TransferType.C2C_PWAYMENT.getLabel());
        }

        params.putString("appId", appId);

        String memo = order.getUrl();
        if (!TextUtils.isEmpty(memo)) {
            params.putString("memo", memo);
        }

        QpHttpClient request = new QpHttpClient(context);
        // Always uses transferPath, whatever the password.
        request.requestAsync(ApiEndpoints.transferPath, null, params, new JsonResponseCallback() {
            @Override
            public final void doResponse(JSONObject json) {
                if (context != null && (context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }

                if (json == null) {
                    if (callback != null) {
                        callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                    }
                    return;
                }

                int status = json.optInt("status");
                if (status == ResultCodes.codeHttpOk) {
                    try {
                        JSONObject result = json.getJSONObject("result");
                        String billNo = result.getString("billNo");
                        if (callback != null) {
                            // Unlike transfer, success passes the server's msg, or null when it is
                            // absent, through optString's null fallback.
                            callback.onSuccess(billNo, json.optString("msg", null));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(-1, "\u8fd4\u56de\u9519\u8bef!");
                        }
                    }
                } else {
                    String errorMsg = ErrorMessageParser.parseError(json).toString();
                    if (callback != null) {
                        callback.onFailure(status, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Loads and parses the certificate on every call, so each transfer parses it twice. encryptKey
     * is overwritten each time, and any encryption or charset failure is rethrown unchecked
     * instead of reaching the callback.
     */
    private Bundle encryptField(Bundle params, String field, String value, String desKey) {
        if (params == null) {
            params = new Bundle();
        }

        X509Certificate certificate = CryptoUtils.parseCertificate(
                CertLoader.loadCert(context));

        String encryptedKey;
        try {
            encryptedKey = CryptoUtils.encrypt(desKey.getBytes("utf-16le"), certificate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String encryptedValue = CryptoUtils.encrypt(value, desKey);
        params.putString("encryptKey", encryptedKey);
        params.putString(field, encryptedValue);
        return params;
    }
}
