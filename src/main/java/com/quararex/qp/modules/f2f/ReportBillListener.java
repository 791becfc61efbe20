/*
 * Handles the bill-report request that follows a successful payment. On success it leaves the
 * password screen if that flow was used, then passes payer, payee, bill number, time and amount to
 * the host's onPaymentConfirmed. On failure it offers to report the same order again. All state is
 * read through the F2fConfirmFragment it was built with.
 */
package com.quararex.qp.modules.f2f;

import android.content.DialogInterface;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.f2f.model.ReceiptRecordBuilder;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.storage.SdidNameCache;

final class ReportBillListener extends ApiListener {
	final F2fConfirmFragment fragment;

	ReportBillListener(F2fConfirmFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clears the previous error so onFailure reads this request's code.
		fragment.payOrder.mApiRespErrorCode = null;

		fragment.showLoading("请稍候", false);
	}

	@Override
	public void onFinish() {
		super.onFinish();
	}

	@Override
	public void onSuccess() {
		super.onSuccess();

		fragment.hideLoading();

		if (DeviceInfo.isNeedPwdPay()) {
			try {
				// Pops the password screen; any exception here is ignored so the result screen
				// still appears.
				fragment.passwordFragment.goBack();
			} catch (Exception e) {
			}
		}

		// The payer record is built for the current user from their mobile number and the name
		// SdidNameCache returns. The order id is the remark set from the transfer's bill number,
		// and the time is the order timestamp formatted by DeviceInfo.
		fragment.payHost.onPaymentConfirmed(
				new ReceiptRecordBuilder().setPhone(SendMoneyHelper.getSelfMobileNumber())
						.setNickname(
								SdidNameCache.getName(AccountUtils.getNumAccount(), PersonInfoManager.getNickName(true)))
						.build(), fragment.orderParam, fragment.payOrder.order.remark,
				DeviceInfo.formatDateTime(fragment.payOrder.order.timestamp), fragment.payOrder.order.amount);
	}

	@Override
	public void onFailure() {
		super.onFailure();

		fragment.hideLoading();

		fragment.showRetryDialog(fragment.payOrder.mApiRespErrorCode.toString(), fragment.getString(R.string.sdk_order_retry),
				fragment.getString(R.string.sdk_order_finish), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						fragment.dismissConfirmDialog();
						// Retries with a new listener instance on the same order object.
						fragment.payOrder.reportBill(fragment.payOrder.order, new ReportBillListener(fragment));
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						fragment.dismissConfirmDialog();
					}
				});
	}
}
