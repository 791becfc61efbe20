/*
 * Lets a seller enter a price and toggle a quantity-limit option, then hands both back to the host
 * activity as a result. newInstance stores the starting values in the arguments, onCreate copies
 * them into fields, and onActivityCreated fills the views that onCreateView has already built.
 * While the user types, afterTextChanged keeps at most two decimals and tidies leading zeros.
 * Confirm checks the range and returns RESULT_OK under the same extra keys, and back compares the
 * input with the starting values to decide whether to ask first.
 */
package com.quararex.youni.wine.modules.trade.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.youni.R;

import java.math.BigDecimal;

public class WinePublishSellFragment extends PublishBaseFragment implements TextWatcher, View.OnClickListener {

	private EditText priceInput;
	/**
	 * Starting price from the arguments, left unchanged so handleBack can tell whether the user
	 * edited it.
	 */
	private String price;
	private boolean quantityLimit;
	private CheckedTextView quantityCheckbox;
	
	/**
	 * The keys match those read in onCreate and written to the result Intent in onClick, so a
	 * caller can pass an earlier result straight back in.
	 */
	public static WinePublishSellFragment newInstance(String price, boolean quantityLimit) {
		WinePublishSellFragment fragment = new WinePublishSellFragment();
		Bundle args = new Bundle();
		args.putString("extra_price", price);
		args.putBoolean("extra_quantity_limit", quantityLimit);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wine_publish_sell, container, false);
		priceInput = (EditText) view.findViewById(R.id.wine_publish_reward_price);
		view.findViewById(R.id.wine_publish_confirm_btn).setOnClickListener(this);
		view.findViewById(R.id.back).setOnClickListener(this);
		quantityCheckbox = (CheckedTextView) view.findViewById(R.id.wine_publish_sell_quantity_checkbox);
		quantityCheckbox.setOnClickListener(this);
		priceInput.addTextChangedListener(this);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		if(args != null){
			price = args.getString("extra_price");
			quantityLimit = args.getBoolean("extra_quantity_limit",
					false);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A price of "0" counts as unset, so the field stays empty; the cursor is then moved to
		// the end of whatever text is present.
		if (price != null && !price.equals("0")) {
			priceInput.setText(price);
		}
		quantityCheckbox.setChecked(quantityLimit);
		priceInput.setSelection(priceInput.getText().length());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wine_publish_confirm_btn) {
			if (priceInput.getText().length() == 0) {
				Toast.makeText(getActivity(), R.string.wine_publish_sell_price_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			// Empty input was rejected above, and the text is compared as an exact decimal, so
			// "12.50" equals 12.5.
			BigDecimal price = new BigDecimal(priceInput.getText().toString());
			if (price.compareTo(BigDecimal.ZERO) <= 0) {
				Toast.makeText(getActivity(), R.string.wine_publish_sell_price_error, Toast.LENGTH_SHORT).show();
				return;
			} else if (price.compareTo(new BigDecimal("9999.99")) == 1) {
				Toast.makeText(getActivity(), getString(R.string.wine_publish_sell_price_overflow, "9999.99"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			Activity activity = getActivity();
			if (activity != null) {
				Intent i = new Intent();
				// The raw text is returned rather than the parsed value; afterTextChanged has
				// already turned input such as "05" into "5".
				i.putExtra("extra_price", priceInput.getText().toString());
				i.putExtra("extra_quantity_limit", quantityCheckbox.isChecked());
				activity.setResult(Activity.RESULT_OK, i);
				activity.finish();
			}
		} else if (id == R.id.back) {
			handleBack();
		} else if (id == R.id.wine_publish_sell_quantity_checkbox) {
			// The checked state is flipped here on each click of the checkbox.
			quantityCheckbox.setChecked(!quantityCheckbox.isChecked());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Edits made to s inside this callback trigger afterTextChanged again, so the rules below
		// run once more on the changed text until it stops changing.
		if (TextUtils.isEmpty(s)) {
			//没有输入内容,文字大小变为默认大小
			priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			int index = s.toString().indexOf(".");
			//如果有小数点,并且输入内容超过2位小数
			if (index != -1 && index < s.length() - 3) {
				Toast.makeText(getActivity(), R.string.
						wine_publish_reward_decimal_over_limit, Toast.LENGTH_SHORT).show();
				
				//删除最后一个字符
				s.delete(s.length() - 1, s.length());
			}
			//如果找不到小数点
			if (index == -1) {
				//如果超过1个字符,并且以 0 开头,则删除0
				if (s.charAt(0) == '0' && s.length() > 1) {
					s.delete(0, 1);
				}
			} else {
				//如果小数点在起始位置
				if (index == 0) {
					//则添加上 0
					s.insert(0, "0");
				//如果长度大于1,并且以 00 为开头,则删除1个0
				} else if (s.length() > 1 && s.charAt(0) == '0' && s.charAt(1) == '0') {
					s.delete(0, 1);
				}
			}
		}
	}
	
	/**
	 * Leaves at once when the field is empty or both the price and the checkbox still equal their
	 * starting values; any other case goes to confirmAbortEdit.
	 */
	public final void handleBack() {
		if (TextUtils.isEmpty(priceInput.getText())
				|| (priceInput.getText().toString().equals(price)
						&& quantityLimit == quantityCheckbox.isChecked())) {
			getActivity().finish();
		} else {
			confirmAbortEdit();
		}
	}
}
