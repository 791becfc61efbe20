/*
 * Asks the server to send an SMS verification code for a deposit that already exists.
 * requestSmsCode posts the card, amount, holder and signing fields from DepositParams, including
 * depositId. Among the code shown, only DepositBindSubmitter.onSuccess sets that id, so its reply
 * must already have been handled on the same params object. A success reply shows a short toast
 * and reports result code 1 to the activity.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;
import android.widget.Toast;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;

import org.json.JSONObject;

/**
 * 请求发送短信验证码。
 */
public final class DepositSmsSender extends DepositResponseHandler
{
    private DepositParams params;

    public DepositSmsSender(DepositBaseAct activity, DepositParams items)
    {
        super(activity);
        this.params = items;
    }

    public final void requestSmsCode()
    {
        String path = ApiEndpoints.depositSendValidCodePath;
        Bundle bundle = new Bundle();
        bundle = this.activity.encryptBundle(bundle, "cardNo", this.params.getMobile());
        bundle.putString("depositAmount", "" + this.params.getDepositAmount());
        bundle.putString("bankCode", this.params.getUserName());
        bundle.putString("paymentType", "PT021");
        bundle.putString("cardType", this.params.getCardType());

        bundle.putString("cvv2", this.params.getSecurityCode());
        bundle.putString("trueName", this.params.getTrueName());
        bundle.putString("certNo", this.params.getCertNo());
        // Unlike the bind request, this form carries depositId and leaves out imsi and imei.
        bundle.putString("depositId", this.params.getDepositId());
        bundle.putString("agreementNo", this.params.getAgreementNo());
        bundle.putString("validDate", this.params.getValidDate());
        bundle.putString("isNeedSign", this.params.getNeedSign() ? "Y" : "N");
        bundle.putString("signMobile", this.params.getSignMobile());

        this.activity.showLoadingDialog();
        new QpHttpClient(this.activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
        {
            @Override
            public void doResponse(JSONObject json)
            {
                DepositSmsSender.this.handleResponse(json);
            }
        });
    }

    @Override
    protected final void onSuccess(JSONObject json)
    {
        try
        {
            // 短信已发送
            Toast.makeText(DepositSmsSender.this.activity, "短信已发送", Toast.LENGTH_SHORT).show();
            // This class reports code 1 while DepositPrecheck reports 0, so the activity can tell
            // the two replies apart.
            DepositSmsSender.this.activity.onResultCode(1);
        }
        catch (Exception ignored)
        {
        }
    }
}
