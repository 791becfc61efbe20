/*
 * Amount entry panel for rewards with its own numeric key pad, a pay button and a switch between
 * the key pad and a press-input area with a gift bar. Key presses go through appendChar, which
 * edits the text at the cursor under format rules, and every edit ends in refreshPayState, which
 * enables pay only for a positive amount and hands the current text to the listener. Gift mode
 * narrows the rules to whole numbers of at most six characters and turns the switch into a cancel
 * action.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.widget.progress.ProgressListener;
import com.quararex.youni.R;

import java.math.BigDecimal;

public class RewardsInputView extends LinearLayout implements View.OnClickListener {
	private Double money;
	private final Activity activity;
	private EditText amountInput;
	private View keyboardInput;
	private View pressInput;
	private View giftQuantityHint;
	private ImageButton switchButton;
	private View giftBar;
	private ProgressListener listener;
	private ImageButton payButton;
	private boolean giftMode = false;
	
	public RewardsInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity or this cast throws.
		activity = (Activity) context;
		setOrientation(LinearLayout.VERTICAL);
		View v = View.inflate(getContext(), R.layout.rewards_input_money_view, this);
		keyboardInput = v.findViewById(R.id.rw_keyboard_input);
		pressInput = v.findViewById(R.id.rw_press_input);
		switchButton = (ImageButton) v.findViewById(R.id.rw_switch_press_input_btn);
		switchButton.setOnClickListener(this);
		View button = v.findViewById(R.id.rw_switch_keyboard_input_btn);
		button.setOnClickListener(this);
		giftBar = v.findViewById(R.id.gift_bar);
		giftQuantityHint = v.findViewById(R.id.rw_input_gift_quantity_hint);
		giftQuantityHint.setVisibility(View.INVISIBLE);

		v.findViewById(R.id.rw_key_0).setOnClickListener(this);
		v.findViewById(R.id.rw_key_1).setOnClickListener(this);
		v.findViewById(R.id.rw_key_2).setOnClickListener(this);
		v.findViewById(R.id.rw_key_3).setOnClickListener(this);
		v.findViewById(R.id.rw_key_4).setOnClickListener(this);
		v.findViewById(R.id.rw_key_5).setOnClickListener(this);
		v.findViewById(R.id.rw_key_6).setOnClickListener(this);
		v.findViewById(R.id.rw_key_7).setOnClickListener(this);
		v.findViewById(R.id.rw_key_8).setOnClickListener(this);
		v.findViewById(R.id.rw_key_9).setOnClickListener(this);
		v.findViewById(R.id.rw_key_del).setOnClickListener(this);
		v.findViewById(R.id.rw_key_dian).setOnClickListener(this);
		
		amountInput = (EditText) v.findViewById(R.id.rw_input_et);
		payButton = (ImageButton) v.findViewById(R.id.rw_pay_btn);
		payButton.setOnClickListener(this);
		// input comes from the built-in key pad only
		amountInput.setInputType(InputType.TYPE_NULL);
		amountInput.setLongClickable(false);
		payButton.setEnabled(false);
		// Runs before any listener can be set, so here it only sets the pay button state.
		refreshPayState();
	}
	
	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rw_key_0) {
			appendChar('0');
		} else if (id == R.id.rw_key_1) {
			appendChar('1');
		} else if (id == R.id.rw_key_2) {
			appendChar('2');
		} else if (id == R.id.rw_key_3) {
			appendChar('3');
		} else if (id == R.id.rw_key_4) {
			appendChar('4');
		} else if (id == R.id.rw_key_5) {
			appendChar('5');
		} else if (id == R.id.rw_key_6) {
			appendChar('6');
		} else if (id == R.id.rw_key_7) {
			appendChar('7');
		} else if (id == R.id.rw_key_8) {
			appendChar('8');
		} else if (id == R.id.rw_key_9) {
			appendChar('9');
		} else if (id == R.id.rw_key_del) {
			// Delete removes the character just before the cursor; at position 0 nothing happens
			// and the pay state is not refreshed.
			int selectIndex = amountInput.getSelectionEnd();
			if (selectIndex > 0) {
				Editable ec = amountInput.getText();
				ec.delete(selectIndex - 1, selectIndex);
				refreshPayState();
			}
		} else if (id == R.id.rw_key_dian) {
			if (!giftMode) {
				appendChar('.');
			}
		} else if (id == R.id.rw_pay_btn) {
			// The entered text, unparsed, is passed to the listener's onFailed.
			QpEventReporter.report(getContext(), "qp_click_send_pay", "wine_rewards");
			if (listener != null) {
				listener.onFailed(amountInput.getText().toString());
			}
		} else if (id == R.id.rw_switch_press_input_btn) {
			QpEventReporter.report(getContext(), "qp_into_send_coin", null);
			// In gift mode this button reports cancel to the listener instead of switching panels.
			if (giftMode) {
				if (listener != null) {
					listener.onCancel();
				}
			} else {
				keyboardInput.setVisibility(View.GONE);
				pressInput.setVisibility(View.VISIBLE);
				giftBar.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.rw_switch_keyboard_input_btn) {
			keyboardInput.setVisibility(View.VISIBLE);
			pressInput.setVisibility(View.GONE);
			giftBar.setVisibility(View.GONE);
			switchButton.setImageResource(R.drawable.rw_qp_wzf_icon_gift);
		}
	}

	private void appendChar(char print) {
		// Gift mode caps the text at six characters: once it holds more than five, every key is
		// ignored.
		if (giftMode && amountInput.getText().length() > 5) {
			return;
		}
		int selectIndex = amountInput.getSelectionEnd();
		Editable ec = amountInput.getText();
		String origin = ec.toString();
		// A lone 0 is never followed by another 0 and is replaced by any other digit, so "0" then
		// 5 gives "5"; a dot falls through and can give "0.".
		if (origin.equals("0")) {
			if (print == '0') {
				return;
			} else if (print != '.') {
				ec.replace(0, 1, String.valueOf(print));
				refreshPayState();
				return;
			}
		}
		if (print == '.') {
			// A dot is refused at the start of the text or when the text already has one.
			if (selectIndex == 0 || origin.contains(".")) {
				return;
			}
		} else {
			if (origin.contains(".")) {
				int dianIndex = origin.indexOf(".");
				int oldLen = origin.length() - dianIndex;
				// At most two decimals: in "12.34" the dot is at 2 and oldLen is 3, so digits
				// typed after the dot are refused while a digit before it, giving "912.34", is
				// still accepted.
				if (oldLen >= 3 && selectIndex > dianIndex) {
					return;
				}
			}
		}
		ec.insert(selectIndex, String.valueOf(print));
		refreshPayState();
	}
	
	private void refreshPayState() {
		String content = amountInput.getText().toString();
		// A trailing dot is dropped before parsing, so "12." is read as 12 and the listener also
		// receives "12".
		if (content.endsWith(".")) {
			content = content.substring(0, content.length() - 1);
		}
		if (content.length() > 0) {
			BigDecimal money = new BigDecimal(content);
			// A value such as "0.00" compares equal to zero, so pay stays disabled.
			if (money.compareTo(BigDecimal.ZERO) > 0) {
				payButton.setEnabled(true);
			} else {
				payButton.setEnabled(false);
			}
		} else {
			payButton.setEnabled(false);
		}
		if (listener != null) {
			listener.onSucceeded(content);
		}
	}

	public final void setMoney(Double money) {
		this.money = money;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public final void setGiftMode(boolean mode) {
		// Only a real change updates the views, so with the initial false value a call with false
		// leaves the inflated layout as it is.
		if (giftMode != mode) {
			giftMode = mode;
			if (giftMode) {
				giftQuantityHint.setVisibility(View.VISIBLE);
				switchButton.setImageResource(R.drawable.rw_qp_wzf_icon_gift);
				keyboardInput.setVisibility(View.VISIBLE);
				pressInput.setVisibility(View.GONE);
				giftBar.setVisibility(View.GONE);
				amountInput.setHint(R.string.rw_qp_money_input_hint_gift);
			} else {
				switchButton.setImageResource(R.drawable.rw_qp_wzf_icon_main);
				giftQuantityHint.setVisibility(View.INVISIBLE);
				keyboardInput.setVisibility(View.GONE);
				pressInput.setVisibility(View.VISIBLE);
				giftBar.setVisibility(View.VISIBLE);
				amountInput.setHint(R.string.rw_qp_money_input_hint);
			}
		}
	}
	
	public final void resetAmount() {
		Editable ec = amountInput.getText();
		ec.delete(0, amountInput.getText().length());
		// Clears the text and types 1 through the normal path, so the amount becomes "1" and pay
		// is enabled.
		appendChar('1');
	}

	public final boolean isGiftMode() {
		return giftMode;
	}
}
