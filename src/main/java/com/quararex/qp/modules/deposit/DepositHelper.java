package com.quararex.qp.modules.deposit;

import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.ResponseKey;

import org.json.JSONObject;

public final class DepositHelper {

	private static DepositHelper instance;

	/**
	 * Told how an online-bank deposit ended: the amount on success, or the status and the order
	 * number on failure.
	 */
	public interface DepositRequestListener {
		void onDepositSuccess(String amount, int result);

		void onDepositFailure(int status, String orderNo);
	}

	public static DepositHelper getInstance() {
		if (null == instance) {
			instance = new DepositHelper();
		}
		return instance;
	}

	/**
	 * Asks for an online-bank deposit order; the answer opens the bank's page.
	 */
	public final void requestOrder(DepositBaseAct activity, DepositParams params) {
		Bundle bundle = new Bundle();
		bundle.putString("bankCode", params.getUserName());
		bundle.putString("cardType", params.getCardType());
		bundle.putString("paymentType", params.getPaymentType());
		bundle.putString("amount", String.valueOf(params.getDepositAmount()));
		new QpHttpClient(activity).requestAsync(ApiEndpoints.gotoBankPath, null, bundle,
				new DepositHelperResponseCallback(this, activity, params));
	}

	/**
	 * Asks whether the order made by requestOrder was paid at the bank.
	 */
	public final void queryResult(DepositBaseAct activity, final DepositRequestListener listener, final DepositParams params) {
		Bundle bundle = new Bundle();
		bundle.putString("depositId", params.getDepositId());
		new QpHttpClient(activity).requestAsync(ApiEndpoints.queryEbankResultPath, null, bundle,
				new QpRequest.JsonResponseCallback() {
					@Override
					public void doResponse(JSONObject response) {
						int status = response.optInt(ResponseKey.STATUS.getKey());
						JSONObject result = response.optJSONObject("result");
						if (status == 200 && result != null) {
							listener.onDepositSuccess(result.optString("amount"), 1);
						} else {
							listener.onDepositFailure(status, params.getDepositId());
						}
					}
				});
	}
}
