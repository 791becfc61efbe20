/*
 * Sends an asynchronous balance request and reports the outcome through BalanceCallback. When the
 * response status matches the success code, the available balance amount is read from
 * result.availableBalance, formatted as money and passed to onBalance; any other status passes the
 * response's "code" to onError.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.TextFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class BalanceQuery {
    public static void queryBalance(Context context, final BalanceCallback callback) {
        QpHttpClient client = new QpHttpClient(context);
        String url = ApiEndpoints.queryBalancePath;
        QpRequest.JsonResponseCallback cb = new QpRequest.JsonResponseCallback() {
            
            @Override
            public void doResponse(JSONObject response) {
                // 成功
                if (response.optInt("status") == ResultCodes.codeHttpOk) {
                    try {
                        // A null callback makes success a no-op, and the error branch below
                        // checks it too.
                        if (callback != null) {
                            JSONObject result = response.getJSONObject("result");
                            JSONObject balanceObj = result.getJSONObject("availableBalance");
                            // optString yields an empty string for a missing amount, so
                            // formatMoney receives "" rather than null.
                            String amount = TextFormat.formatMoney(balanceObj.optString("amount"));
                            callback.onBalance(amount);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A success status whose body lacks result or availableBalance is reported
                        // as an error carrying the response code.
                        callback.onError(response.optString("code"));
                    }
                // 失败
                } else {
                    // The server error code is passed on; optString gives "" when absent.
                    String errCode = response.optString("code");
                    if (callback != null) {
                        callback.onError(errCode);
                    }
                }
            }
        };
        // No parameters or headers are sent; the callback runs only once the response arrives.
        client.requestAsync(url, null, null, cb);
    }

    public interface BalanceCallback {

        /**
         * 查询余额返回值
         * @param balance
         */
        void onBalance(String balance);

        /**
         * 查询余额返回错误码
         * @param errorCode
         */
        void onError(String errorCode);
    }
}
