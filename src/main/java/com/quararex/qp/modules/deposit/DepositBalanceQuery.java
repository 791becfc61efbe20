/*
 * Asks the server whether the chosen bank and card type can take a deposit and, when it can,
 * stores balance figures and three flags in the shared DepositParams before opening
 * DepositKsBind2Activity. requestBalance shows a loading dialog and sends one asynchronous
 * request, and the anonymous callback does all the parsing. A null response, a non-200 status, a
 * refusal (canPay false) and any parse failure each end in a message to the user, with no
 * navigation. The params object is changed in place and then passed as the QP_INTENT_COMMON_PARAMS
 * extra.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.ResponseKey;

import org.json.JSONObject;

/**
 * 余额查询。
 */
public final class DepositBalanceQuery
{
    /**
     * This class does not extend DepositResponseHandler, so it checks for null and for the status
     * code itself.
     */
    private BaseActActivity activity;
    /**
     * Read for the request fields, then written with the parsed balance and flags.
     */
    private DepositParams params;

    /**
     * Neither argument is checked, so a null params makes requestBalance throw at its first
     * getter.
     */
    public DepositBalanceQuery(BaseActActivity ac, DepositParams items)
    {
        this.activity = ac;
        this.params = items;
    }

    public final void requestBalance()
    {
        // The request carries only bankCode, taken from getUserName, and the card type; no card
        // number is sent.
        String path = ApiEndpoints.getSignConPath;
        Bundle bundle = new Bundle();
        bundle.putString("bankCode", this.params.getUserName());
        bundle.putString("cardType", this.params.getCardType());
        this.activity.showLoadingDialog();
        new QpHttpClient(this.activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
        {
            @Override
            public void doResponse(JSONObject json)
            {
                // The dialog is dismissed first so every outcome, including errors, clears it.
                DepositBalanceQuery.this.activity.dismissWaitDialog();
                try
                {
                    // A null response shows the same generic error text as a parse failure.
                    if (json == null)
                    {
                        DepositBalanceQuery.this.activity.showMessage("返回错误!");
                    }
                    else if (200 != json.getInt(ResponseKey.STATUS.getKey()))
                    {
                        // Any status other than 200 shows the server message. A missing msg key
                        // throws and is reported by the outer catch.
                        String msg = json.getString(ResponseKey.MSG.getKey());
                        DepositBalanceQuery.this.activity.showMessage(msg);
                    }
                    else
                    {
                        try
                        {
                            // The inner try logs its failures with a stack trace before showing
                            // the generic message, while the outer catch only shows the message.
                            JSONObject result = json.getJSONObject("result");
                            boolean canPay = result.getBoolean("canPay");
                            if (canPay)
                            {
                                JSONObject balanceLimit = result.getJSONObject("extInfo");
                                // getDouble and getBoolean throw on missing keys, unlike the opt
                                // calls in DepositPrecheck. A partial extInfo therefore skips the
                                // rest of this block, including navigation.
                                double balance = balanceLimit.getDouble("QP_BALANCE");
                                double remain = balanceLimit.getDouble("QP_BALANCE_REMAIN");
                                double limit = balanceLimit.getDouble("QP_BALANCE_LIMIT");
                                DepositBalanceQuery.this.params.setBalance(Double.valueOf(balance));
                                DepositBalanceQuery.this.params.setBalanceRemain(Double.valueOf(remain));
                                DepositBalanceQuery.this.params.setBalanceLimit(Double.valueOf(limit));

                                // needCvv2 goes to setNeedCardExpiry, deductMoney to
                                // setNeedIdentity and needCardExpiry to setCanPay, the same
                                // mapping DepositPrecheck uses.
                                boolean needCvv2 = result.getBoolean("needCvv2");
                                boolean deductMoney = result.getBoolean("deductMoney");
                                boolean needCardExpiry = result.getBoolean("needCardExpiry");

                                DepositBalanceQuery.this.params.setNeedCardExpiry(needCvv2);
                                DepositBalanceQuery.this.params.setNeedIdentity(deductMoney);
                                DepositBalanceQuery.this.params.setCanPay(needCardExpiry);

                                // Result code 1 is reported before the next screen starts, and
                                // only on the canPay path.
                                DepositBalanceQuery.this.activity.onResultCode(1);
                            }
                            else
                            {
                                StringBuilder msg = new StringBuilder();
                                // The bank name comes from BaseActActivity.buildBankName, and the
                                // return below skips navigation.
                                String tempMsg = "当前银行" + BaseActActivity.buildBankName(DepositBalanceQuery.this.params) + "暂时不能充值";
                                msg.append(tempMsg);
                                DepositBalanceQuery.this.activity.showMessage(msg);
                                return;
                            }
                            // Navigation runs only when canPay is true.
                            Intent intent = new Intent();
                            intent.putExtra("QP_INTENT_COMMON_PARAMS", DepositBalanceQuery.this.params);
                            intent.setClass(DepositBalanceQuery.this.activity, DepositKsBind2Activity.class);
                            DepositBalanceQuery.this.activity.startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            DepositBalanceQuery.this.activity.showMessage("返回错误!");
                        }
                    }
                }
                catch (Exception ignored)
                {
                    // This also catches getInt when the status key is missing, so a response
                    // without a status shows the generic error.
                    DepositBalanceQuery.this.activity.showMessage("返回错误!");
                }

            }
        });
    }
}
