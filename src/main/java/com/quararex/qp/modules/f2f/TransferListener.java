/*
 * Handles the first step of a payment, the transfer request started from F2fConfirmFragment. On
 * success it checks the cached balance, then moves either to a password screen reporting to
 * orderCallback or to a direct face-to-face payment reporting to payCallback. On failure it offers
 * a retry that rebuilds the request. All state is read and replaced through the fragment.
 */
package com.quararex.qp.modules.f2f;

import android.content.DialogInterface;
import android.widget.Toast;

import com.quararex.qp.QpLogger;
import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.v3.CallbackRegistry;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;

import java.math.BigDecimal;

final class TransferListener extends ApiListener {
	final F2fConfirmFragment fragment;

	TransferListener(F2fConfirmFragment fragment) {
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

		// A negative cached balance, including the default "-1", skips the check. Otherwise an
		// amount above the balance, such as 80 against 50.00, shows the insufficient-balance
		// dialog and stops. A parse failure is only logged.
		try {
			String balance = PreferencesHelper.getUiPreferences(QpSdk.getContext())
					.getString("PREF_KEY_DAY_QP_BALANCE", "-1");

			BigDecimal qpBalance = new BigDecimal(balance);
			if (qpBalance.compareTo(BigDecimal.ZERO) != -1) {
				boolean balanceEnough = qpBalance.compareTo(new BigDecimal(fragment.payOrder.order.amount)) != -1;
				if (!balanceEnough) {
					fragment.showInsufficientBalance();
					return;
				}
			}
		} catch (Exception ex) {
			QpLogger.writeLog(ex.getMessage());
		}

		if (DeviceInfo.isNeedPwdPay()) {
			// Registering orderCallback yields the id the password screen uses to report the
			// payment result back.
			long callbackID = CallbackRegistry.register(fragment.orderCallback);
			fragment.passwordFragment = fragment.payHost.createPasswordFragment(fragment.payOrder,
					callbackID);
		} else {
			fragment.payOrder.payFaceToFace(fragment.getActivity(), fragment.payOrder.order, fragment.payCallback);
		}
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

						// Repeats the confirm button's check against paying oneself.
						if (fragment.payParams.userId.equals(fragment.payParams.nickname)) {
							Toast.makeText(fragment.getActivity(), fragment.getString(R.string.facepay_select_contact_warning),
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							// A new F2fTransferApi replaces payOrder before the call, since this
							// listener and the later ones read the current request from the
							// fragment.
							fragment.payOrder = new F2fTransferApi();
							TransferListener o = new TransferListener(fragment);
							fragment.payOrder.transfer(fragment.payParams, o);
						}
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						fragment.dismissConfirmDialog();
					}
				});
	}
}
