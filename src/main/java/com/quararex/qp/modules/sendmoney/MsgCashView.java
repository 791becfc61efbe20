/*
 * Renders one money-transfer chat message as a CashView for the transfer item, a tip line naming
 * sender, receiver and amount, an optional gift icon and, in group chats, a hint about failed
 * transfers. bind is the entry point and relies on onFinishInflate having found the child views.
 * Because rows are reused, bind resets visibility and listeners before applying each record. Taps
 * on the tip, cash view or gift icon go through onClick, which opens the wallet tab or, for a
 * record whose load failed, retries through updateCashView.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.youni.R;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.modules.contact2.ContactFinder;

import java.util.HashMap;

public class MsgCashView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

	private CashView cashView;
	private ImageView giftImage;
	private View cashTipView;
	private TextView cashTipText;
	private TextView cashFailTipText;
	/**
	 * Last record passed to bind. onClick reads and changes its status, so bind must set it before
	 * any listener installed here can fire.
	 */
	MoneyMsgRecord record;

	public MsgCashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cashView = (CashView) findViewById(R.id.cash_view);
		cashTipView = findViewById(R.id.cash_tip_view);
		cashTipText = (TextView) findViewById(R.id.cash_tip_tv);
		giftImage = (ImageView) findViewById(R.id.cash_img_gift);
		cashFailTipText = (TextView) findViewById(R.id.cash_fail_tip_tv);
	}

	public final void bind(MoneyMsgRecord msg) {
		this.record = msg;

		// The gift icon is reset first because it is re-shown only at the end of bind, for kind 1
		// records that have an item. A recycled row therefore never keeps the icon of an earlier
		// record.
		giftImage.setVisibility(View.GONE);
		giftImage.setOnClickListener(null);
		giftImage.setClickable(false);

		// 金额转帐失败提示
		if (record.isReady() && record.getLabel() != null && record.amountText != null && getContext() instanceof GroupChatActivity) {
			// 有发送失败的
			final HashMap<String, String> failMap = MoneyMsgStore.loadFailedTransfers(getContext(), record.getLabel());
			// The hint needs a ready record with a label and an amount, a GroupChatActivity host
			// (the click handler casts to it) and a non-empty stored failure map. The text takes
			// the map size: three failed receivers give 3.
			if (failMap != null && !failMap.isEmpty()) {
				String text = getResources().getString(R.string.qp_group_chat_pay_fail_hint, failMap.size());
				cashFailTipText.setText(text);
				cashFailTipText.setVisibility(VISIBLE);
				cashFailTipText.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						long threadId = ((GroupChatActivity) getContext()).getThreadId();
						// The record's label travels as the transfer id, and the loaded failure
						// map is passed to the dialog as is.
						QpGroupPayFailDialogFragment.show((GroupChatActivity) getContext(), threadId, record.getLabel(), record.amountText, record.cashId, failMap);
					}
				});
			}
			else {
				cashFailTipText.setVisibility(GONE);
				cashFailTipText.setOnClickListener(null);
				cashFailTipText.setClickable(false);
			}
		}
		else {
			cashFailTipText.setVisibility(GONE);
			cashFailTipText.setOnClickListener(null);
			cashFailTipText.setClickable(false);
		}

		// Foreign messages show only a fixed notice with no arrow. All clicks and long-clicks on
		// the tip and the cash view are removed, and the early return skips the sender, item and
		// gift logic below.
		if (msg.isForeignMessage()) {
			cashTipView.setVisibility(View.VISIBLE);
			cashTipView.setOnClickListener(null);
			cashTipView.setClickable(false);
			cashTipView.setOnLongClickListener(null);
			cashTipView.setLongClickable(false);
			cashTipText.setText(R.string.qp_money_msg_illegal);
			cashTipText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			cashView.setOnLongClickListener(null);
			cashView.setLongClickable(false);
			cashView.setOnClickListener(null);
			cashView.setClickable(false);
			cashView.showMessage("");

			return;

		}

		// Without a sender, receiver and amount the tip line cannot be worded, so it is hidden and
		// made inert.
		if (msg.senderNumber == null || msg.receiverNumber == null || msg.amountText == null) {
			cashTipView.setVisibility(View.GONE);
			cashTipView.setOnClickListener(null);
			cashTipView.setClickable(false);
			cashTipView.setOnLongClickListener(null);
			cashTipView.setLongClickable(false);
		}
		else {
			cashTipView.setVisibility(View.VISIBLE);

			cashTipText.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.bg_settings_arrow), null);
			cashTipView.setOnClickListener(this);
			cashTipView.setOnLongClickListener(this);

			String text = null;
			// When the user sent it, a ready record reads as you to everyone. Otherwise the
			// receiver's display name is used, with the gift wording for kind 1.
			if (msg.senderNumber.equals(SendMoneyHelper.getSelfMobileNumber())) {
				if (msg.isReady()) {
					text = getResources().getString(R.string.qp_money_msg_text, getResources().getString(R.string.qp_you),
							getResources().getString(R.string.qp_everyone), msg.amountText);
				}
				else {
					String to = ContactFinder.getDisplayName(msg.receiverNumber, null);
					if (msg.kind == 1) {
						text = getResources().getString(R.string.qp_money_msg_gift_text, getResources().getString(R.string.qp_you), to,
								msg.amountText);
					}
					else {
						text = getContext().getResources().getString(R.string.qp_money_msg_text, getResources().getString(R.string.qp_you), to,
								msg.amountText);
					}
				}
			}
			else {
				String from = null;
				// This one sender number gets a fixed name instead of a contact lookup. Messages
				// from others always name the user as the receiver.
				if ("520007".equals(msg.senderNumber)) {
					from = "Youni";
				}
				else {
					from = ContactFinder.getDisplayName(msg.senderNumber, null);
				}
				if (msg.kind == 1) {
					text = getResources().getString(R.string.qp_money_msg_gift_text, from, getResources().getString(R.string.qp_you), msg.amountText);
				}
				else {
					text = getResources().getString(R.string.qp_money_msg_text, from, getResources().getString(R.string.qp_you), msg.amountText);
				}
			}
			cashTipText.setText(text);
		}

		// With no item yet, updateCashView shows a status text. With an item, the avatar loads
		// only if the item has one, and the cash view (plus the gift icon for kind 1) gets this
		// view's handlers.
		if (msg.item == null) {
			updateCashView(msg);
		}
		else {
			if (msg.item.hasAvatar()) {
				CashImageLoader.getInstance().showCashImage(cashView, msg.senderNumber);
			}
			cashView.bind(msg.item, msg.amountText);
			cashView.setOnClickListener(this);
			cashView.setOnLongClickListener(this);
			if (msg.kind == 1) {
				giftImage.setVisibility(View.VISIBLE);
				giftImage.setOnClickListener(this);
			}
		}
	}

	/**
	 * Status 1 shows a load-failure text and stays tappable for a retry. Status 3 shows a
	 * data-lost text with taps disabled. Any other status shows a loading text and hands the
	 * record and this view to MoneyMsgBinder.bind.
	 */
	private void updateCashView(MoneyMsgRecord msg) {
		cashView.setOnLongClickListener(null);
		cashView.setLongClickable(false);
		if (msg.status == 1) {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_load_fail));
			cashView.setOnClickListener(this);
		}
		else if (msg.status == 3) {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_data_lost));
			cashView.setOnClickListener(null);
			cashView.setClickable(false);
		}
		else {
			cashView.showMessage(getResources().getString(R.string.qp_money_msg_loading));
			cashView.setOnClickListener(null);
			cashView.setClickable(false);
			MoneyMsgBinder.bind(getContext(), msg, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == cashTipView) {
			QpEventReporter.report(getContext(), "qp_into_home", "from_cash_bottom");
			YouNiLauncher.openWalletTab(getContext());
		}
		else if (v == cashView || v == giftImage) {
			// On retry, status 1 is set back to 0, saved and redrawn, which takes the loading
			// branch and calls MoneyMsgBinder.bind again. In any other status a tap opens the
			// wallet tab.
			if (record.status == 1) {
				record.status = 0;
				MoneyMsgStore.saveRecord(getContext(), record);
				updateCashView(record);
			}
			else {
				QpEventReporter.report(getContext(), "qp_into_home", "from_cash");
				YouNiLauncher.openWalletTab(getContext());
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The long-click counts as handled only if showContextMenu reports that a menu was shown.
		return v.showContextMenu();
	}

}
