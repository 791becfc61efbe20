/*
 * Requests the withdrawal limit tips for a debit card of a given bank and, when the response
 * carries tips, shows the first one in a layout supplied by the caller. The request runs
 * asynchronously. On success it makes tipLayout visible, sets tipText and reports code 0 through
 * onResultCode.
 */
package com.quararex.qp.modules.withdraw;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.notice.NoticeItem;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.ResponseKey;

import org.json.JSONObject;

public final class WithdrawTipLoader {
    private BaseActActivity activity;

    private View tipLayout;

    private TextView tipText;

    public WithdrawTipLoader(BaseActActivity activity, View tipLayout, TextView tipText) {
        this.activity = activity;
        this.tipText = tipText;
        this.tipLayout = tipLayout;
    }

    public void loadTips(String bankCode) {
        String requestUrl = ApiEndpoints.queryLimitTipsPath;
        Bundle params = new Bundle();
        params.putString("cardType", "DEBIT_CARD");
        // A null bankCode falls back to a fixed default code rather than leaving the parameter
        // out.
        params.putString("bankCode", null == bankCode ? "BOC" : bankCode);
        new QpHttpClient(activity).requestAsync(requestUrl, null, params, new QpRequest.JsonResponseCallback() {
            @Override
            public void doResponse(JSONObject jsonResult) {
                // No wait dialog is dismissed here, and if reading the status field throws, the
                // outer catch drops the error without showing a message.
                try {
                    if (jsonResult == null) {
                        activity.showMessage("返回错误!");
                        return;
                    }
                    if (200 != jsonResult.getInt(ResponseKey.STATUS.getKey())) {
                        activity.showMessage(jsonResult.getString(ResponseKey.MSG.getKey()));
                        return;
                    }
                    try {
                        JSONObject result = jsonResult.getJSONObject("result");
                        // optJSONObject yields null instead of throwing when QP_TIPS is absent or
                        // is not an object.
                        JSONObject tipObj = result.optJSONObject("QP_TIPS");
                        NoticeItem[] tips = NoticeItem.parseList(tipObj);
                        // With no parsed tips, the layout keeps its current visibility and
                        // onResultCode is not called.
                        if (tips != null) {
                            // Only the first tip's message is shown; any further entries are
                            // ignored.
                            String tipMessage = tips[0].message;

                            tipLayout.setVisibility(View.VISIBLE);
                            tipText.setText(tipMessage);
                            activity.onResultCode(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
