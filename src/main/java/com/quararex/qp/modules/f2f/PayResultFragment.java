/*
 * Shows a finished payment: payer and payee cards, bill number, time and amount, all read from the
 * arguments F2fDopayActivity.onPaymentConfirmed supplies. Views are looked up in onCreateView and
 * filled in onViewCreated, which runs after it.
 */
package com.quararex.qp.modules.f2f;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.qp.facepay.view.DashLineStyler;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.youni.R;

public class PayResultFragment extends BaseFragment {

	private static PayResultFragment instance;

	private TextView amountView;
	private TextView orderView;
	private TextView timeView;

	private PersonView payerView;
	private PersonView payeeView;

	/**
	 * Each call also stores the newest fragment in the static field.
	 */
	public static PayResultFragment newInstance() {
		instance = new PayResultFragment();
		return instance;
	}

	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		final View localView = paramLayoutInflater.inflate(R.layout.f2f_pay_result_layout, paramViewGroup, false);

		setTitleText(localView, "付款结果");

		payeeView = (PersonView) localView.findViewById(R.id.payee_info);
		payerView = (PersonView) localView.findViewById(R.id.payer_info);
		amountView = (TextView) localView.findViewById(R.id.f2f_amout);
		orderView = (TextView) localView.findViewById(R.id.pay_order);
		timeView = (TextView) localView.findViewById(R.id.pay_time);

		DashLineStyler.style(localView.findViewById(R.id.f2f_dash_line_top));
		DashLineStyler.style(localView.findViewById(R.id.f2f_dash_line_bottom));

		return localView;
	}

	@Override
	public void onViewCreated(View paramView, Bundle paramBundle) {
		super.onViewCreated(paramView, paramBundle);

		// The keys match those F2fDopayActivity.onPaymentConfirmed writes: the current user under
		// "payer", the payee chosen on the amount screen under "payee".
		payerView.bindPerson((ReceiptRecord) (getArguments().getSerializable("payer")));
		payeeView.bindPerson((ReceiptRecord) (getArguments().getSerializable("payee")));

		// These values were put with putSerializable but are Strings, so getString returns them
		// unchanged.
		orderView.setText(getArguments().getString("billno"));
		timeView.setText(getArguments().getString("paytime"));
		amountView.setText(getArguments().getString("amount"));
	}

}
