/*
 * Hosts the face-to-face payment flow, swapping fragments in android.R.id.content. It shows the
 * amount screen at start, a password screen on the back stack when one is needed, and the result
 * screen once the bill is reported. It is also the PayCallback that F2fConfirmFragment and its
 * listeners reach through payHost.
 */
package com.quararex.qp.modules.f2f;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.qp.v3.views.PasswordFragment;

public class F2fDopayActivity extends CommonActivity implements PayCallback, PasswordFragment.PasswordFragmentListener {

	private PayCallback payView;
	private F2fConfirmFragment confirmFragment;

	private PayResultFragment resultFragment;

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);

		// onCreate reuses onCancel, so both paths build the amount screen the same way.
		payView = F2fDopayActivity.this;
		payView.onCancel();
	}

	@Override
	public final void onCancel() {
		// The intent extra "f2f_param_key" is handed to the fragment under "order_param", the key
		// F2fConfirmFragment reads.
		ReceiptRecord param = (ReceiptRecord) getIntent().getSerializableExtra("f2f_param_key");

		FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
		confirmFragment = F2fConfirmFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("order_param", param);
		confirmFragment.setArguments(bundle);

		// Replaces without addToBackStack, so the amount screen takes the place of whatever was
		// shown.
		localFragmentTransaction.replace(android.R.id.content, confirmFragment,
				"com.quararex.qp.modules.f2f.F2fConfirmFragment");
		localFragmentTransaction.commit();
	}

	@Override
	public final PasswordFragment createPasswordFragment(F2fTransferApi paramQpTransferApi, long callbackId) {
		FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
		PasswordFragment localPasswordFragment = PasswordFragment.newF2fOrderInstance("确认支付", null, true, null,
				null, paramQpTransferApi.order, callbackId);
		localFragmentTransaction.replace(android.R.id.content, localPasswordFragment, "com.quararex.qp.v3.views.PasswordFragment");
		// Set after replace but before the commit is carried out, which happens later, so the
		// fragment has its client before its lifecycle starts.
		localPasswordFragment.setKeepHistory(false);
		localPasswordFragment.f2fClient = paramQpTransferApi;
		// On the back stack so ReportBillListener can pop it with goBack after the bill is
		// reported.
		localFragmentTransaction.addToBackStack(localPasswordFragment.getBackStackName());
		localFragmentTransaction.commit();
		return localPasswordFragment;
	}

	@Override
	public final void onPasswordSubmitted(String paramString) {
	}

	@Override
	public final void showManualVerifyFailed() {
	}

	@Override
	public final void onPasswordModified() {
	}

	public final void onDismissed() {
	}

	@Override
	public final void onPaymentConfirmed(ReceiptRecord payee, ReceiptRecord recipent, String orderId, String date,
			String amout) {

		// The first record goes under "payer"; ReportBillListener passes the current user there
		// and the amount screen's payee second. The result screen replaces the content without a
		// back-stack entry.
		FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
		resultFragment = PayResultFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("payer", payee);
		bundle.putSerializable("payee", recipent);
		bundle.putSerializable("billno", orderId);
		bundle.putSerializable("paytime", date);
		bundle.putSerializable("amount", amout);
		resultFragment.setArguments(bundle);

		localFragmentTransaction.replace(android.R.id.content, resultFragment,
				"com.quararex.qp.modules.f2f.PayResultFragment");
		localFragmentTransaction.commit();

	}
}
