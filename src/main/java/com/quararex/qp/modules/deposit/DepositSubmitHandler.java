/*
 * Submits a quick deposit. The request is built from DepositParams, with password and card number
 * both encrypted under one random 24-character key. On success a confirmation dialog returns the
 * user to the screen class saved as QP_INTENT_REFERER in the session cache, or reloads the
 * bound-card list when none is saved. Error replies go through the inherited handleResponse.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity;

import org.json.JSONObject;

public final class DepositSubmitHandler extends DepositResponseHandler {
	private DepositParams depositParams;

	public DepositSubmitHandler(DepositBaseAct activity, DepositParams params) {
		super(activity);
		this.depositParams = params;
	}

	public final void submitDeposit(String pwdEcrcKey, String password) {
		// 快速充值提交信息请求
		final String url = ApiEndpoints.doDepositPath;
		final Bundle bundle = new Bundle();
		// String concatenation turns a null amount into the word null rather than throwing.
		bundle.putString("depositAmount", ""
				+ depositParams.getDepositAmount());
		bundle.putString("bankCode", depositParams.getUserName());
		bundle.putString("paymentType", "");
		// The idNumber field holds the certificate type from parseCardList, and it is sent here as
		// cardType.
		bundle.putString("cardType", depositParams.getIdNumber());

		// Both encrypted fields must use this one key, because each buildEncryptedBundle call
		// replaces encryptKey.
		final String skey = RandomUtils.randomString(24);
		Bundle newBundle = buildEncryptedBundle(bundle, "password",
				depositParams.getPassword(), skey);
		// trueName and certNo are added as plain values between the two encrypted fields.
		newBundle.putString("trueName", depositParams.getTrueName());
		newBundle.putString("certNo", depositParams.getCertNo());

		newBundle = buildEncryptedBundle(newBundle, "cardNo",
				depositParams.getMobile(), skey);
		newBundle.putString("depositId", depositParams.getDepositId());
		newBundle.putString("", depositParams.getSecurityCode());
		newBundle.putString("agreementNo", depositParams.getAgreementNo());
		newBundle.putString("validDate", depositParams.getValidDate());
		newBundle.putString("isNeedSign",
				depositParams.getNeedSign() ? "" : "");
		newBundle.putString("signMobile", depositParams.getSignMobile());
		newBundle.putString("validCode", depositParams.getValidCode());

		// The card password pair is sent only when both the key and the password are non-empty.
		if (!TextUtils.isEmpty(pwdEcrcKey) && !TextUtils.isEmpty(password)) {
			newBundle.putString("cardPwdEncrKey", pwdEcrcKey);
			newBundle.putString("cardPassword", password);
		}

		activity.showLoadingDialog();

		// 请求发布
		new QpHttpClient(activity).requestAsync(url, null, newBundle,
				new QpRequest.JsonResponseCallback() {
					@Override
					public final void doResponse(final JSONObject resp) {
						handleResponse(resp);
					}
				});
	}

    @Override
    protected final void onSuccess(JSONObject resp) {

        String msg = "已成功为账户充入" + depositParams.getDepositAmount() + "";
        
        activity.createConfirmDialog(msg, new BaseDialogActivity.ConfirmCallback() {
            @Override
            public final void onConfirm() {
                final Class<?> referer =
                        (Class<?>) BaseActActivity.getSession().getCache()
                                .get("QP_INTENT_REFERER");
                // With no saved referer, a new DepositLauncher fetches the bound cards again and
                // opens the next screen itself.
                if(referer == null) {
                    new DepositLauncher(activity).loadCards();
                } else {
                    // Removed before use so that a later successful deposit does not return to
                    // this same screen.
                    BaseActActivity.getSession().getCache()
                            .remove("QP_INTENT_REFERER");
                    final Intent intent =
                            new Intent(activity, referer);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
                // The activity finishes in both branches. depositParams is cleared afterwards, so
                // a later submitDeposit on this handler would find no params.
                activity.finish();
                depositParams = null;
            }
        }).create().show();
    }
}
