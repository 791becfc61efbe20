/*
 * Sends the card-binding and pre-deposit request, then opens the password authentication screen.
 * submitBinding keeps the encrypted key and password, builds a form from the shared DepositParams,
 * shows a loading dialog and posts the form asynchronously. The JSON reply goes to the inherited
 * handleResponse. onSuccess stores the returned depositId and SMS flag back into the same params
 * object, then forwards the params, key and password to QpBindCardAuthPasswordActivity.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.v2.activities.QpBindCardAuthPasswordActivity;

import org.json.JSONObject;

/**
 * 绑定信息提交。
 */
public final class DepositBindSubmitter extends DepositResponseHandler
{
    private DepositParams params;
    /**
     * Held from submitBinding only so onSuccess can pass it on as an intent extra; it is null
     * until submitBinding has run.
     */
    private String encryptKey;
    private String encryptPwd;

    public DepositBindSubmitter(DepositBaseAct ac, DepositParams items)
    {
        super(ac);
        this.params = items;
    }

    public final void submitBinding(String key, String pwd)
    {
        this.encryptKey = key;
        this.encryptPwd = pwd;

        String path = ApiEndpoints.preDepositAndSendMsgPath;
        Bundle bundle = new Bundle();
        // encryptBundle returns the bundle to keep using, so its result replaces the local one;
        // the cardNo field is filled from params.getMobile().
        bundle = activity.encryptBundle(bundle, "cardNo", this.params.getMobile());
        bundle.putString("depositAmount", "" + this.params.getDepositAmount());
        bundle.putString("bankCode", this.params.getUserName());
        bundle.putString("paymentType", "PT021");
        bundle.putString("cardType", this.params.getCardType());

        bundle.putString("cvv2", this.params.getSecurityCode());
        bundle.putString("trueName", this.params.getTrueName());
        bundle.putString("certNo", this.params.getCertNo());
        bundle.putString("agreementNo", this.params.getAgreementNo());
        bundle.putString("validDate", this.params.getValidDate());
        // The boolean is sent as text, e.g. getNeedSign() true gives isNeedSign=Y and false gives
        // N.
        bundle.putString("isNeedSign", this.params.getNeedSign() ? "Y" : "N");
        bundle.putString("signMobile", this.params.getSignMobile());
        bundle.putString("imsi", DeviceInfo.getImsi());
        bundle.putString("imei", DeviceInfo.getImei());
        this.activity.showLoadingDialog();
        new QpHttpClient(this.activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
        {
            @Override
            public void doResponse(JSONObject json)
            {
                DepositBindSubmitter.this.handleResponse(json);
            }
        });
    }

    @Override
    protected final void onSuccess(JSONObject json)
    {
        try
        {
            JSONObject result = json.getJSONObject("result");
            String depositId = result.getString("depositId");
            this.params.setDepositId(depositId);

            JSONObject extInfo = result.getJSONObject("extInfo");
            String isNeedSendSmsCode = extInfo.optString("isNeedSendSmsCode");
            // The comparison ignores case, so y or Y enables deduction; a missing key makes
            // optString return an empty string, which gives false.
            this.params.setDeductEnabled("Y".equalsIgnoreCase(isNeedSendSmsCode));
            Intent intent = new Intent();
            intent.putExtra("QP_INTENT_COMMON_PARAMS", this.params);
            intent.putExtra("UNIONPAY_ENCRYPTKEY", this.encryptKey);
            intent.putExtra("UNIONPAY_ENCRYPTPWD", this.encryptPwd);
            intent.setClass(this.activity, QpBindCardAuthPasswordActivity.class);
            this.activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            // A missing result, depositId or extInfo throws JSONException and lands here; only the
            // stack trace is printed and no screen is opened.
            ex.printStackTrace();
        }
    }
}
