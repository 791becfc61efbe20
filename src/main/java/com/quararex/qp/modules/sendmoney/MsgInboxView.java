/*
 * Shows a money message in an inbox row. An icon marks whether the record is enabled, and a
 * CashView shows the bound item or a status text from updateCashView. bind clears the cash view's
 * click handler first, and only the load-failure state installs it again. A tap in that state
 * resets status 1 to 0, saves the record and redraws, which calls MoneyMsgBinder.bind.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.youni.R;

public class MsgInboxView extends RelativeLayout implements View.OnClickListener {

	private CashView cashView;

	private ImageView cashIcon;
	private ImageView noteIcon;

	private MoneyMsgRecord record;

	public MsgInboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cashView = (CashView) findViewById(R.id.cash_view);
		cashIcon = (ImageView) findViewById(R.id.cash_icon);
		noteIcon = (ImageView) findViewById(R.id.note_icon);
	}

	public final void bind(MoneyMsgRecord msg) {
		this.record = msg;
		cashView.setOnClickListener(null);
		cashView.setClickable(false);

		if (msg.enabled) {
			cashIcon.setVisibility(View.VISIBLE);
			noteIcon.setVisibility(View.GONE);

			// Only enabled records are checked for foreign content. A foreign one gets a blank
			// cash view and nothing more.
			if (msg.isForeignMessage()) {
				cashView.showMessage("");
				return;
			}
		}
		else {
			cashIcon.setVisibility(View.GONE);
			noteIcon.setVisibility(View.VISIBLE);
		}

		if (msg.item == null) {
			updateCashView(msg);
		}
		else {
			if (msg.item.hasAvatar()) {
				CashImageLoader.getInstance().showCashImage(cashView, msg.senderNumber);
			}
			cashView.bind(msg.item, msg.amountText);
		}
	}

	private void updateCashView(MoneyMsgRecord msg) {
		// A handler left over from an earlier retry does nothing in the other states, since
		// onClick acts only on status 1.
		if (msg.status == 1) {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_load_fail));
			cashView.setOnClickListener(this);
		}
		else if (msg.status == 3) {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_data_lost));
		}
		else {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_loading));
			MoneyMsgBinder.bind(getContext(), msg, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == cashView) {
			if (record.status == 1) {
				record.status = 0;
				MoneyMsgStore.saveRecord(getContext(), record);
				updateCashView(record);
			}
		}
	}

}
