/*
 * Runs a two-step check before a quick deposit, with one onSuccess handling both replies.
 * requestPrecheck queries the limit endpoint. When that reply has canPay true, onSuccess copies
 * amounts, counts, balances, tips and flags into the shared DepositParams, reports result code 0,
 * sets precheckDone and posts a card-number check. That second reply re-enters onSuccess, where
 * precheckDone sends it down the branch that reads the support flag and opens
 * DepositKsShAmountActivity. When canPay is false, a message naming the bank is shown, code 0 is
 * still reported, and the flow stops.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.notice.NoticeItem;

import org.json.JSONObject;

import java.util.List;

/**
 * 快捷充值前期检测。
 */
public final class DepositPrecheck extends DepositResponseHandler
{
    private DepositParams params;
    /**
     * Selects which reply onSuccess is handling: false for the limit query, true once the
     * card-number check has been sent. It is never reset, so on this instance every later reply
     * takes the first branch.
     */
    private boolean precheckDone;

    public DepositPrecheck(DepositBaseAct activity, DepositParams items)
    {
        super(activity);
        this.params = items;
    }

    /**
     * 去认证限额中心查询限额
     */
    public final void requestPrecheck()
    {
        String path = ApiEndpoints.getSignConLimitPath;
        Bundle bundle = new Bundle();
        bundle.putString("bankCode", this.params.getUserName());
        bundle.putString("cardType", this.params.getCardType());
        bundle.putString("paymentType", "PT021");
        bundle.putString("cardNo", this.params.getMobile());
        bundle.putString("agreementNo", this.params.getAgreementNo());
        this.activity.showLoading();
        new QpHttpClient(this.activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
        {
            @Override
            public void doResponse(JSONObject json)
            {
                DepositPrecheck.this.handleResponse(json);
            }
        });
    }

    @Override
    protected final void onSuccess(JSONObject json)
    {
        try
        {
            JSONObject result = json.getJSONObject("result");
            if (precheckDone)
            {
                if (precheckDone)
                {
                    JSONObject extInfo = result.getJSONObject("extInfo");
                    String isYinLianKuaiJie = extInfo.optString("isYinLianKuaiJie");
                    // The check is case-sensitive, so only an exact Y marks the card as supported;
                    // y or a missing key gives false.
                    this.params.setSupported("Y".equals(isYinLianKuaiJie));

                    Intent intent = new Intent();
                    intent.putExtra("QP_INTENT_COMMON_PARAMS", this.params);
                    Intent intent2 = this.activity.getIntent();
                    boolean depositForC2c = intent2.getBooleanExtra("depositForC2c", false);
                    // When the launching screen set depositForC2c, the amount screen gets
                    // FLAG_ACTIVITY_NO_HISTORY, so it is not kept on the back stack after the user
                    // leaves it. The extra is passed on as well.
                    if (depositForC2c)
                    {

                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("depositForC2c", depositForC2c);
                    }
                    intent.setClass(this.activity, DepositKsShAmountActivity.class);
                    this.activity.startActivity(intent);
                }
            }
            else
            {
                // getBoolean throws if canPay is absent or can't be read as a boolean, which jumps
                // to the catch before any result code is reported.
                boolean canPay = result.getBoolean("canPay");
                if (canPay)
                {
                    JSONObject extInfo = result.getJSONObject("extInfo");
                    JSONObject balanceLimit = extInfo;

                    // A missing key makes optDouble return NaN and optInt return 0, so absent
                    // limits are stored as NaN amounts and zero counts instead of failing; the
                    // same holds for the three balance values below.
                    double tempAmount = balanceLimit.optDouble("availableAmount");
                    this.params.setAvailableAmount(tempAmount);

                    int tempCount = balanceLimit.optInt("availableCount");
                    this.params.setAvailableCount(tempCount);

                    tempAmount = balanceLimit.optDouble("dailyAmount");
                    this.params.setDailyAmount(tempAmount);

                    tempCount = balanceLimit.optInt("dailyCount");
                    this.params.setDailyCount(tempCount);

                    Double d = Double.valueOf(balanceLimit.optDouble("QP_BALANCE"));
                    this.params.setBalance(d);
                    d = Double.valueOf(balanceLimit.optDouble("QP_BALANCE_LIMIT"));
                    this.params.setBalanceLimit(d);
                    d = Double.valueOf(balanceLimit.optDouble("QP_BALANCE_REMAIN"));
                    this.params.setBalanceRemain(d);

                    this.params.setEncryptedCardNo(balanceLimit.optString("QP_MESSAGE"));

                    this.params.setIdentityVerified(StringHelper.isBlank(this.params.getEncryptedCardNo()));

                    boolean canPay2 = result.optBoolean("needCvv2");
                    this.params.setNeedCardExpiry(canPay2);
                    canPay2 = result.optBoolean("deductMoney");
                    this.params.setNeedIdentity(canPay2);
                    canPay2 = result.optBoolean("needCardExpiry");
                    this.params.setCanPay(canPay2);

                    // optJSONObject returns null when QP_TIPS is absent, and that null is what
                    // reaches NoticeItem.parseList.
                    JSONObject tips = balanceLimit.optJSONObject("QP_TIPS");
                    NoticeItem[] tip = NoticeItem.parseList(tips);
                    this.params.setTips(tip);
                }
                else
                {
                    StringBuilder msg = new StringBuilder();
                    String tempMsg = "当前银行" + BankIconUtils.buildBankName(this.params) + "暂时不能充值";
                    msg.append(tempMsg);
                    this.activity.showMessage(msg);
                }

                // Runs whether or not canPay was true; the card check is sent only when canPay
                // was true.
                this.activity.onResultCode(0);
                if (!canPay)
                {
                    return;
                }
                // Set before the request goes out so that its reply, coming back through
                // handleResponse, is handled as the card-number check result.
                this.precheckDone = true;
                String path = ApiEndpoints.depositCheckCardNoPath;
                Bundle bundle = new Bundle();
                // As in the other deposit requests, the bundle returned by encryptBundle replaces
                // the local one.
                bundle = this.activity.encryptBundle(bundle, "cardNo", this.params.getMobile());
                bundle.putString("bankCode", this.params.getUserName());
                bundle.putString("cardType", this.params.getCardType());
                this.activity.showLoading();
                new QpHttpClient(this.activity).requestAsync(path, null, bundle, new QpRequest.JsonResponseCallback()
                {
                    @Override
                    public void doResponse(JSONObject json)
                    {
                        // 检测完毕并且跳转输入框
                        DepositPrecheck.this.handleResponse(json);
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // JSON errors from either phase end here with only a stack trace; in the first phase
            // this happens before onResultCode(0) is called.
            ex.printStackTrace();
        }
    }
}
