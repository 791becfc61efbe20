/*
 * Submits the pre-deposit request for a chosen amount and card, then routes the user by the server
 * status. submitDeposit stores the encryption key and password, builds a bundle of amount, bank,
 * card type, agreement number and device identifiers, adds the encrypted card number and sends one
 * asynchronous request. The callback gives status 19992 and 1030002 their own dialogs and shows
 * the server message for any other non-200 status. On 200 it records the deposit id and SMS flag
 * in the shared DepositParams, notifies the callback, and opens the card-info screen or the
 * password screen depending on whether the card is verified.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.v2.activities.QpBindCardAuthPasswordActivity;
import com.quararex.youni.R;

import org.json.JSONObject;

/**
 * 支付请求提交。
 */
public final class DepositSubmitter extends DepositResponseHandler
{
    /**
     * Kept only to forward to the password screen after a successful submit.
     */
    private String encryptKey;
    /**
     * Set together with encryptKey on each submitDeposit call, so a second call overwrites both
     * before its response arrives.
     */
    private String encryptPwd;
    private DepositParams params;
    /**
     * False unless the three-argument constructor is used, and read only in the verified-card
     * branch.
     */
    private boolean isC2c;

    /**
     * Leaves isC2c false, so the password screen opens without NO_HISTORY.
     */
    public DepositSubmitter(DepositBaseAct activity, DepositParams items)
    {
        super(activity);
        this.params = items;
    }

    /**
     * forC2c is passed on to the password screen together with NO_HISTORY.
     */
    public DepositSubmitter(DepositBaseAct activity, DepositParams items, boolean forC2c)
    {
        super(activity);
        this.isC2c = forC2c;
        this.params = items;
    }

    /**
     * callback must be non-null when status 200 returns. A null callback would throw into the
     * outer catch and skip navigation.
     */
    public final void submitDeposit(String encryptKey, String pwd, final DepositKsShAmountActivity.DepositCallback callback)
    {
        this.encryptKey = encryptKey;
        this.encryptPwd = pwd;

        String path = ApiEndpoints.preDepositPath;
        Bundle bundle = new Bundle();
        // Uses string concatenation, so the amount is sent in Java's default number formatting.
        bundle.putString("depositAmount", "" + this.params.getDepositAmount());
        bundle.putString("bankCode", this.params.getUserName());
        bundle.putString("paymentType", "PT021");
        bundle.putString("cardType", this.params.getCardType());
        bundle.putString("agreementNo", params.getAgreementNo());
        bundle.putString("imsi", DeviceInfo.getImsi());
        bundle.putString("imei", DeviceInfo.getImei());
        // The card number goes in encrypted, and the returned bundle replaces the local one.
        bundle = activity.encryptBundle(bundle, "cardNo", this.params.getMobile());
        activity.showLoading();
        new QpHttpClient(activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void doResponse(JSONObject json)
            {
                // The indicator is cleared before any branch, so every outcome, including
                // exceptions, removes it.
                activity.dismissWaitDialog();
                try
                {
                    if (json == null)
                    {
                        // A null response shows a JSON error dialog from the common_json_error
                        // string rather than a plain message.
                        activity.showJsonErrorDialog(R.string.common_json_error);
                    }
                    else
                    {
                        // A missing status key throws here. The outer catch swallows it, so the
                        // user sees nothing after the dialog closes.
                        int status = json.getInt(ResponseKey.STATUS.getKey());

                        if (200 != status)
                        {
                            // The message reports the single-day limit as exceeded. Confirming the
                            // dialog finishes the activity.
                            if (19992 == status)
                            {
                                StringBuilder tempMsg = new StringBuilder();
                                tempMsg.append("银行卡（");
                                tempMsg.append(BankIconUtils.buildBankName(params));
                                tempMsg.append("）已超单日限额");
                                // The bank name sits between full-width parentheses, and the text
                                // goes through Html.fromHtml before it is shown.
                                Spanned sp = Html.fromHtml(tempMsg.toString());
                                // Only the confirm callback is supplied here, with the labels 返回
                                // and 重填 and option 1; what the other choice does depends on
                                // showChoiceDialog.
                                activity.showChoiceDialog(sp, "返回", "重填", 1, new BaseDialogActivity.ConfirmCallback()
                                {
                                    @Override
                                    public void onConfirm()
                                    {
                                        activity.finish();
                                    }
                                });
                            }
                            // After confirmation, the amount screen refreshes its balance in
                            // place. Any other activity returns result 200 and closes.
                            else if (1030002 == status)
                            {
                                String msg = json.getString(ResponseKey.MSG.getKey());
                                activity.showMessageWithCallback(msg, new BaseDialogActivity.ConfirmCallback()
                                {
                                    @Override
                                    public void onConfirm()
                                    {
                                        Intent intent = new Intent();
                                        // CLEAR_TOP is set on an intent that is used only as
                                        // result data in the else branch below.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        if (activity instanceof DepositKsShAmountActivity)
                                        {
                                            ((DepositKsShAmountActivity) activity).refreshBalance();
                                        }
                                        else
                                        {
                                            // The result is set before finish so that the calling
                                            // activity receives code 200 with this intent.
                                            activity.setResult(200, intent);
                                            activity.finish();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // A missing msg throws here and is swallowed by the outer catch,
                                // so no message appears.
                                String msg = json.getString(ResponseKey.MSG.getKey());
                                activity.showMessage(msg);
                            }
                        }
                        else
                        {
                            // Parse errors here are ignored. Navigation below still runs with
                            // whatever params already held.
                            try
                            {
                                // If depositId is missing, getString throws and setDeductEnabled
                                // is skipped too, so the deduct flag keeps its earlier value.
                                JSONObject result = json.getJSONObject("result");
                                String depositId = result.getString("depositId");
                                params.setDepositId(depositId);

                                JSONObject extInfo = result.getJSONObject("extInfo");
                                String isNeedSendSmsCode = extInfo.optString("isNeedSendSmsCode");
                                // For example, "y" or "Y" turns on the SMS step, while a missing
                                // key gives an empty string and turns it off.
                                params.setDeductEnabled("Y".equalsIgnoreCase(isNeedSendSmsCode));
                            }
                            catch (Exception ignored)
                            {
                            }
                            Intent intent = new Intent();
                            // The params extra is added before the target is chosen, so both
                            // screens receive it.
                            intent.putExtra("QP_INTENT_COMMON_PARAMS", params);
                            // The callback is notified before any screen is started.
                            callback.onDepositDone();
                            // An unverified card goes to the info screen with request code 100. A
                            // verified card goes to the password screen with the encryption key
                            // and password.
                            if (!params.getCardVerified())
                            {
                                intent.setClass(activity, DepositKsValidInfoActivity.class);
                                // Started for a result with request code 100. No key or password
                                // extras are attached on this path.
                                activity.startActivityForResult(intent, 100);
                            }
                            else
                            {
                                if (isC2c)
                                {
                                    // setFlags replaces any existing flags, so NO_HISTORY is the
                                    // only flag on this intent.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.putExtra("depositForC2c", isC2c);
                                }
                                intent.putExtra("UNIONPAY_ENCRYPTKEY", DepositSubmitter.this.encryptKey);
                                intent.putExtra("UNIONPAY_ENCRYPTPWD", encryptPwd);
                                intent.setClass(activity, QpBindCardAuthPasswordActivity.class);
                                // Unlike the info screen, this screen is started without expecting
                                // a result.
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        });
    }
}
