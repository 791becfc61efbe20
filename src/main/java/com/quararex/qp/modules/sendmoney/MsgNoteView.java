/*
 * Shows a money message as a note. A tip line of sender, receiver and amount, with the amount
 * coloured and enlarged, sits above a CashView for the transfer item. Each party becomes the
 * localized "you" when AccountUtils reports it as the user's own number, and a contact display
 * name otherwise. With no item, updateCashView shows a status text, and on load failure a tap
 * resets status to 0, saves the record and retries through MoneyMsgBinder.bind.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.AccountUtils;

public class MsgNoteView extends LinearLayout implements View.OnClickListener {

	private CashView cashView;

	private TextView tipView;

	private MoneyMsgRecord record;

	public MsgNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cashView = (CashView) findViewById(R.id.cash_view);
		tipView = (TextView) findViewById(R.id.tip_view);
	}

	public final void bind(MoneyMsgRecord msg) {
		this.record = msg;

		if (msg.senderNumber == null || msg.receiverNumber == null || msg.amountText == null) {
			tipView.setVisibility(View.GONE);
		}
		else {
			tipView.setVisibility(View.VISIBLE);

			String from = null;
			if (AccountUtils.isSelfNumber(msg.senderNumber)) {
				from = getResources().getString(R.string.qp_you);
			}
			else {
				from = ContactFinder.getDisplayName(msg.senderNumber, null);
			}

			String to = null;
			if (AccountUtils.isSelfNumber(msg.receiverNumber)) {
				to = getResources().getString(R.string.qp_you);
			}
			else {
				to = ContactFinder.getDisplayName(msg.receiverNumber, null);
			}

			String text = getContext().getResources().getString(R.string.qp_money_msg_text, from, to, msg.amountText);
			SpannableString spannable = new SpannableString(text);
			// lastIndexOf picks the final match, so if a name earlier in the text also contains
			// the amount's characters, only the later occurrence is styled. If the text lacks the
			// amount, idx is -1 and the text stays plain.
			int idx = text.lastIndexOf(msg.amountText);
			if (idx >= 0) {
				spannable.setSpan(new ForegroundColorSpan(0xfffead00), idx, idx + msg.amountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The size is 20 density-independent pixels because the second argument is true.
				spannable.setSpan(new AbsoluteSizeSpan(20, true), idx, idx + msg.amountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tipView.setText(spannable);
		}

		if (msg.item == null) {
			updateCashView(msg);
		}
		else {
			if (msg.item.hasAvatar()) {
				CashImageLoader.getInstance().showCashImage(cashView, msg.senderNumber);
			}
			cashView.bind(msg.item, msg.amountText);
			// A bound item is display-only in this view.
			cashView.setOnClickListener(null);
			cashView.setClickable(false);
		}
	}

	private void updateCashView(MoneyMsgRecord msg) {
		// Only status 1 is singled out. Every other status, 3 included, shows the loading text and
		// calls MoneyMsgBinder.bind.
		if (msg.status == 1) {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_load_fail));
			cashView.setOnClickListener(this);
		}
		else {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_loading));
			cashView.setOnClickListener(null);
			cashView.setClickable(false);
			MoneyMsgBinder.bind(getContext(), msg, this);
		}
	}

	/**
	 * Hides the share title and removes this layout's own background.
	 */
	public final void hideShareTitle() {
		findViewById(R.id.share_title_tv).setVisibility(View.GONE);
		setBackgroundDrawable(null);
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
