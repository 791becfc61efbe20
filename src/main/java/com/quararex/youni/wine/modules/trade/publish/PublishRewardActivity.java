package com.quararex.youni.wine.modules.trade.publish;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.youni.R;

import java.math.BigDecimal;

/**
 * Reward settings of a new post, opened by PublishActivity for a result. The reward of one share
 * ("extra_price") and the total ("extra_total") are strings as typed; "extra_plus" lets friends of
 * friends share it too, "extra_random" pays random shares, "extra_is_only_near" and
 * "extra_near_visible_range" limit it to people nearby. The same extras come in and go back.
 */
public class PublishRewardActivity extends FragmentActivity implements View.OnClickListener {

	private EditText priceInput;
	private EditText totalInput;
	private EditText rangeInput;
	private CheckedTextView plusCheck;
	private CheckedTextView randomCheck;
	private CheckedTextView onlyNearCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_publish_reward);
		priceInput = (EditText) findViewById(R.id.wine_publish_reward_price);
		totalInput = (EditText) findViewById(R.id.wine_publish_reward_add);
		rangeInput = (EditText) findViewById(R.id.reward_near_range);
		plusCheck = (CheckedTextView) findViewById(R.id.reward_plus);
		randomCheck = (CheckedTextView) findViewById(R.id.checkbox_reward_random);
		onlyNearCheck = (CheckedTextView) findViewById(R.id.reward_only_near);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.wine_publish_confirm_btn).setOnClickListener(this);
		plusCheck.setOnClickListener(this);
		randomCheck.setOnClickListener(this);
		onlyNearCheck.setOnClickListener(this);

		Intent intent = getIntent();
		priceInput.setText(intent.getStringExtra("extra_price"));
		totalInput.setText(intent.getStringExtra("extra_total"));
		long range = intent.getLongExtra("extra_near_visible_range", 0);
		if (range > 0) {
			rangeInput.setText(String.valueOf(range));
		}
		plusCheck.setChecked(intent.getBooleanExtra("extra_plus", false));
		randomCheck.setChecked(intent.getBooleanExtra("extra_random", false));
		onlyNearCheck.setChecked(intent.getBooleanExtra("extra_is_only_near", false));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.wine_publish_confirm_btn) {
			if (check()) {
				Intent data = new Intent();
				data.putExtra("extra_price", priceInput.getText().toString());
				data.putExtra("extra_total", totalInput.getText().toString());
				data.putExtra("extra_plus", plusCheck.isChecked());
				data.putExtra("extra_random", randomCheck.isChecked());
				data.putExtra("extra_is_only_near", onlyNearCheck.isChecked());
				String range = rangeInput.getText().toString();
				data.putExtra("extra_near_visible_range", TextUtils.isEmpty(range) ? 0L : Long.parseLong(range));
				setResult(RESULT_OK, data);
				finish();
			}
		} else {
			CheckedTextView check = (CheckedTextView) v;
			check.setChecked(!check.isChecked());
		}
	}

	/**
	 * The share reward is above zero with at most two decimals; the total is at least one share,
	 * below 10000, and a whole number of shares unless the shares are random.
	 */
	private boolean check() {
		if (priceInput.getText().length() == 0) {
			toast(getString(R.string.wine_publish_sell_price_empty));
			return false;
		}
		if (totalInput.getText().length() == 0) {
			toast(getString(R.string.wine_publish_rewards_help_amout_empty));
			return false;
		}
		BigDecimal price = new BigDecimal(priceInput.getText().toString());
		BigDecimal total = new BigDecimal(totalInput.getText().toString());
		if (price.scale() > 2 || total.scale() > 2) {
			toast(getString(R.string.wine_publish_reward_decimal_over_limit));
			return false;
		}
		if (price.compareTo(BigDecimal.ZERO) <= 0) {
			toast(getString(R.string.wine_publish_sell_price_error));
			return false;
		}
		if (total.compareTo(price) < 0) {
			toast(getString(R.string.wine_publish_resward_total_bigthan_price));
			return false;
		}
		if (!randomCheck.isChecked()
				&& total.remainder(price).compareTo(BigDecimal.ZERO) != 0) {
			toast(getString(R.string.wine_publish_not_divide_exact));
			return false;
		}
		if (total.compareTo(new BigDecimal(10000)) >= 0) {
			toast(getString(R.string.wine_publish_rewards_total_overflow));
			return false;
		}
		return true;
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
