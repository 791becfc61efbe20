/*
 * Collects an ID number, a bank card number or both for wallet password recovery, showing only the
 * inputs the cached password status asks for. Tapping next validates the inputs, stores them on
 * the shared status held by PayPwdManager and sends them for verification. A passing check leads
 * to password setup or a reset request; a failing one shows a dialog that, for over-limit codes,
 * returns to the settings screen. Focus changes recolor the two labels so the active input stands
 * out.
 */
package com.quararex.qp.modules.pwd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

/**
 * The activity is its own click and focus listener, so the next button and both inputs all report
 * back to this instance.
 */
public class QpVerifyCardActivity extends QpPwdBaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener {

	private Context context;
	private LinearLayout creditContainer;
	private EditText idCardInput;
	private TextView idCardLabel;
	private LinearLayout bankContainer;
	private EditText bankCardInput;
	private TextView bankCardLabel;
	/**
	 * Read from the launching intent; it stays null when there are no extras or no "code" key.
	 */
	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_activity_verify_card);
		context = this;
		initTitle(this, "找回钱包密码");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("code")) {
			code = bundle.getString("code");
		}
		creditContainer = (LinearLayout) findViewById(R.id.credit_container);
		idCardInput = (EditText) findViewById(R.id.user_idcard_value);
		idCardLabel = (TextView) findViewById(R.id.user_idcard_label);
		bankContainer = (LinearLayout) findViewById(R.id.bank_container);
		bankCardInput = (EditText) findViewById(R.id.bank_cardno_value);
		bankCardLabel = (TextView) findViewById(R.id.bank_cardno_lable);
		idCardInput.setOnFocusChangeListener(this);
		bankCardInput.setOnFocusChangeListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);

		// Each input is shown only when the status needs it. When only one is shown, it gets the
		// single-row background.
		PwdState info = PayPwdManager.getInstance().getPwdStatus();
		// A null status leaves both containers as the layout defines them, with their default
		// backgrounds.
		if (info != null) {
			// 需要填写证件号码
			if (info.isWalletCreated()) {
				creditContainer.setVisibility(View.VISIBLE);
			} else {
				creditContainer.setVisibility(View.GONE);
			}
			// 需要填写银行卡号
			if (info.isPwdSet()) {
				bankContainer.setVisibility(View.VISIBLE);
			} else {
				bankContainer.setVisibility(View.GONE);
			}
			if (info.isWalletCreated() && !info.isPwdSet()) {
				creditContainer
						.setBackgroundResource(R.drawable.qp_deposit_list_white_single);
			}
			if (!info.isWalletCreated() && info.isPwdSet()) {
				bankContainer
						.setBackgroundResource(R.drawable.qp_deposit_list_white_single);
			}

		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// The checks and the request both read the shared status that PayPwdManager caches, so
			// they see the same flags that chose which inputs are shown.
			PwdState pwdStatus = PayPwdManager.getInstance().getPwdStatus();
			// The checks run in order: ID number present, then bank card present, then bank card
			// of at least 10 characters. A too-short card number is cleared before the toast.
			if(pwdStatus.isWalletCreated() && TextUtils.isEmpty(idCardInput.getEditableText())){
				Toast.makeText(context, "请输入证件号码", Toast.LENGTH_SHORT).show();
			} else if(pwdStatus.isPwdSet() && TextUtils.isEmpty(bankCardInput.getEditableText())){
				Toast.makeText(context, "请输入银行卡号", Toast.LENGTH_SHORT).show();
			} else if(pwdStatus.isPwdSet() && bankCardInput.getEditableText().length() < 10){
				bankCardInput.getEditableText().clear();
				Toast.makeText(context, "输入的银行卡有误，请重新输入", Toast.LENGTH_SHORT).show();
			} else {
				// The entered values are stored on the cached status, and the request reads them
				// back from there.
				pwdStatus.setTitle(bankCardInput.getEditableText().toString());
				pwdStatus.setBankName(idCardInput.getText().toString());
				PayPwdManager.getInstance().verifyCardInfo(this,
                        pwdStatus.getTitle(),
                        pwdStatus.getBankName(),
                        new QpRequest.JsonResponseCallback() {
							@Override
							public void doResponse(final JSONObject jsonObj) {
								// Success leads to the same choice as showManualVerifyFailed: a
								// reset request for code 0 with a tip, and password setup
								// otherwise.
								if (ResultCodes.codeHttpOk == jsonObj.optInt("status")) {
									PwdState info = PayPwdManager.getInstance()
											.getPwdStatus();
									if (info.isTipVisible()) {
										if (info.getErrorCode() == 0) {
											requestResetPwd();
										} else {
											gotoSetPassword();
										}
									} else {
										// 跳转钱包设置密码界面
										gotoSetPassword();
									}
								} else {
									// Failure details come from the "code" field, while success is
									// judged on "status".
									int status = jsonObj.optInt("code");
									String msg = jsonObj.optString("msg");
									// Codes 10025 and 10026 use the over-limit message and send
									// the user back to settings. Codes 10023 and 10024 replace the
									// server text with local mismatch messages.
									if (status == 10025 || status == 10026) {
										showDialog(
												getString(R.string.qp_valid_error_times_overlimit),
												true);
									} else {
										if (status == 10023) {// 身份证错误
											msg = getString(R.string.qp_certno_not_match);
										} else if (status == 10024) {// 银行卡错误
											msg = getString(R.string.qp_cardno_not_match);
										}
										// optString returns an empty string for a missing msg, so
										// an absent or blank server text falls back to the generic
										// error string.
										showDialog(
												TextUtils.isEmpty(msg) ? getString(R.string.err_1003)
														: msg, false);
									}
								}

							}
						});
			}
		default:
			break;
		}
	}

	/**
	 * Opens password setup in reset mode and names the settings screen as the referer.
	 * FLAG_ACTIVITY_NO_HISTORY keeps the setup screen off the back stack once the user leaves it.
	 */
	private void gotoSetPassword() {
		Intent intent = new Intent();
		intent.putExtra("QP_INTENT_REFERER",
				"com.quararex.qp.modules.home.QpSettingActivity");
		intent.putExtra("title", "修改钱包密码");
		intent.putExtra("isResetPassword", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setClass(this, QpSetPasswordActivity.class);
		startActivity(intent);
	}

	// Verify 失败的时候，弹窗提示
	private void showDialog(String msg, final boolean isError) {
		// isError is true only for the over-limit codes. Then confirming opens settings with
		// FLAG_ACTIVITY_CLEAR_TOP, which removes the screens above an existing settings instance.
		// Otherwise the dialog just closes and the user stays here to edit the inputs.
		WineAlertDialog dialog = new WineAlertDialog.Builder(this).setMessage(msg)
				.setTitleResId(R.string.qp_operate_tip)
				.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog1, final int whichButton) {
						if (isError) {
							Intent intent = new Intent(context,
									QpSettingActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						dialog1.cancel();
					}
				}).create();
		// With cancel disabled, back and outside taps do nothing, so the button and its routing
		// always run.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Only gaining focus changes colors: the focused label gets the focused color and the
		// other one is reset. Losing focus needs no handling, because the other input gaining
		// focus swaps the colors. Focus on any other view leaves both labels as they are.
		if (v == idCardInput && hasFocus) {
			idCardLabel.setTextColor(getResources().getColor(
					R.color.qp_label_focused));
			bankCardLabel.setTextColor(getResources().getColor(
					R.color.qp_label_normal));
		} else if(v == bankCardInput && hasFocus){
			bankCardLabel.setTextColor(getResources().getColor(
					R.color.qp_label_focused));
			idCardLabel.setTextColor(getResources().getColor(
					R.color.qp_label_normal));
		}
	}
}
