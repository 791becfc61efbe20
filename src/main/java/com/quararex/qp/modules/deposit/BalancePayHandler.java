/*
 * Checks with the server whether the selected card can pay from the balance, then copies the
 * wallet figures and the check flags into the DepositParams shared with the activity.
 * requestBalancePay sends the bank code and card type and shows a loading dialog. The reply goes
 * through the inherited handleResponse, which calls onSuccess only for status 200. onSuccess
 * reports result code 1 to the activity when canPay is true, and otherwise shows a message naming
 * the bank.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;

import org.json.JSONObject;

public final class BalancePayHandler extends DepositResponseHandler {
	/**
	 * This is the same object the activity passed in, so the values onSuccess writes are visible
	 * to the caller once result code 1 arrives.
	 */
	private DepositParams depositParams;

	public BalancePayHandler(DepositBaseAct activity, DepositParams params) {
		super(activity);
		this.depositParams = params;
	}

	public final void requestBalancePay() {
		final String url = ApiEndpoints.getSignConPath;
		final Bundle bundle = new Bundle();
		// The bank code comes from the userName field, which parseCardList and CardCheckHandler
		// fill with the server's bankCode.
		bundle.putString("bankCode", depositParams.getUserName());
		bundle.putString("cardType", depositParams.getCardType());
		activity.showLoadingDialog();
		// 请求发布
		new QpHttpClient(activity).requestAsync(url, null, bundle,
				new QpRequest.JsonResponseCallback() {
					@Override
					public final void doResponse(final JSONObject resp) {
						activity.dismissWaitDialog();
						handleResponse(resp);
					}
				});
    }

    @Override
    protected final void onSuccess(JSONObject jobj_) {
        // Any exception is swallowed without a message, such as a missing key read with
        // getJSONObject, getBoolean or getDouble, so a malformed reply leaves the screen with no
        // message and no result code.
        try {
            final JSONObject resultObj = jobj_.getJSONObject("result");
            final boolean isCheckSuccess = resultObj.getBoolean("canPay");
            if (isCheckSuccess) {
                JSONObject billWallet = resultObj.getJSONObject("");
                double balance = billWallet.getDouble("QP_BALANCE");
                double balanceLimit = billWallet.getDouble("QP_BALANCE_LIMIT");
                double balanceRemain = billWallet.getDouble("QP_BALANCE_REMAIN");
                // The figures and flags are all stored before onResultCode(1), so the activity
                // reads filled-in values when it handles that code.
                depositParams.setBalance(balance);
                depositParams.setBalanceLimit(balanceLimit);
                depositParams.setBalanceRemain(balanceRemain);
                
                boolean needIdentity = resultObj.getBoolean("");
                boolean deductEnabled = resultObj.getBoolean("deductMoney");
                boolean needCardExpiry = resultObj.getBoolean("needCardExpiry");
                
                depositParams.setNeedIdentity(needIdentity);
                depositParams.setDeductEnabled(deductEnabled);
                depositParams.setNeedCardExpiry(needCardExpiry);
                
                activity.onResultCode(1);
            }
            else {
                // The message says the bank cannot take deposits for now, prefixed with the bank
                // name built from depositParams.
                activity.showMessage((CharSequence) ("" + BaseActActivity.buildBankName(depositParams) + "暂时不能充值"));
            }
        } catch (Exception e) {
        }
    }
}
