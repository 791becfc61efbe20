/*
 * Lets the user enter a bank card number for a deposit. It reads DepositParams from the intent,
 * binds the shared deposit fields and pre-fills the number stored in the params. On submit it
 * strips spaces, stores the number and starts a CardCheckHandler check when LengthChecks accepts
 * it; otherwise it shows a prompt.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.util.check.LengthChecks;
import com.quararex.qp.modules.commons.EditTextHelper;
import com.quararex.youni.R;

public class DepositCardNoInputActivity extends DepositBaseAct
{
	EditText cardNoInput;
	private Button submitButton;
	private ImageButton clearButton;
	private String cardNo;
	DepositParams commonParams;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_deposit_cardno_input);
		this.commonParams = ((DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS"));
		this.cardNo = commonParams.getMobile();

		// Must follow setContentView; bankInfoIcon and bankInfoValue, used below, are set only by
		// this call.
		bindViews();

		this.cardNoInput = (EditText) findViewById(R.id.deposit_main_banknum);
		this.submitButton = (Button) findViewById(R.id.deposit_submit);
		this.clearButton = (ImageButton) findViewById(R.id.deposit_main_banknum_clearbtn);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The verified flag is cleared on every submit, before the new number is stored.
				DepositCardNoInputActivity.this.commonParams.setCardVerified(false);
				// Spaces are removed before storing, so "6222 0211 0000" becomes "622202110000".
				DepositCardNoInputActivity.this.commonParams.setMobile(DepositCardNoInputActivity.this.cardNoInput.getText().toString().replaceAll(" ", ""));
				if (LengthChecks.isLongEnough(DepositCardNoInputActivity.this.commonParams.getMobile())) {
					new CardCheckHandler(DepositCardNoInputActivity.this, DepositCardNoInputActivity.this.commonParams).requestCardCheck();
					return;
				}
				// Reached only when the length check fails, because the check branch returns
				// early.
				DepositCardNoInputActivity.this.showMessage("请正确填写：银行卡号");
			}
		});

		EditTextHelper.bindCardNumberFormatWithClear(this.cardNoInput, this.clearButton);
		this.commonParams.setTipText(QpSdk.getInstance().getCache().getPhoneNumber());
		// A blank stored value leaves the input empty.
		if (StringHelper.isNotBlank(this.cardNo)) {
			this.commonParams.setMobile(this.cardNo);
			this.cardNoInput.setText(this.cardNo);
		}
		this.bankInfoIcon.setImageBitmap(BankIconUtils.loadBankIcon(this, this.commonParams.getUserName()));
		String str = BankIconUtils.buildBankName(this.commonParams);
		this.bankInfoValue.setText(Html.fromHtml(str));
		initTitle(this, "输入银行卡号");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
