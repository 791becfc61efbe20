/*
 * Asks for the wallet pattern password to confirm a pre-authorized payment of the amount in the
 * intent's "amount" extra. Each drawing arrives in onPasswordFragmentSet. A drawing shorter than
 * 10 characters is rejected locally, and others go to PasswordSubmitter. A success status hands
 * the password back to the caller as the activity result; other statuses show a dialog, open
 * password setup, or show the parsed error in the footer.
 */
package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.youni.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class QpSpreadAuthPasswordActivity extends QpBasePasswordAuthActivity {

	/**
	 * Set only after the server accepts the drawing; setLoadingState(true) copies it into the
	 * result intent under "password".
	 */
	String pendingPassword;

	private ItemLayout amountHint;

	public ItemLayout passwordHint;

	public TextView hintText;

	private ItemLayout footerHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		authTitle = "确认支付";
		refreshView();
	}

	@Override
	protected final void clearInputs() {
		headerViews = new ArrayList<ItemLayout>();
		// The amount is placed in the text as given; a missing extra would show as "null".
		final String currentAccount = "将预授权支付"+getIntent().getStringExtra("amount")+"元，用于:分享有赏";
		TextView accountText = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_biz_hints_textview, null);
		accountText.setText(currentAccount);
		amountHint = new ItemLayout(accountText, null);
		headerViews.add(amountHint);
	}

	@Override
	protected final void resetState() {
		footerViews = new ArrayList<ItemLayout>();
		
		hintText = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview, null);
		hintText.setText("输入钱包密码即确认");
		passwordHint = new ItemLayout(hintText, null);
		footerViews.add(passwordHint);
	}

	@Override
	protected final void clearHints() {
		actionViews = new ArrayList<ItemLayout>();
		// The action area holds only the forgot-password link.
		footerHint = createForgotPasswordLink();
		actionViews.add(footerHint);
	}

	@Override
	protected final void onPasswordFragmentSet(final String password,
			QpPasswordFragment fragment) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			NetworkUtils.showNetworkErrorDialog(this);
			fragment.setLocked(false);
			return;
		}
		// A locked fragment means a submission is already running, so the extra drawing is
		// ignored.
		if (fragment.isLocked()) {
			return;
		}

		passwordFragment.setLocked(true);

		boolean patternOverflow = StringHelper.isBlank(password)
				|| password.length() < 10;
		if (patternOverflow) {
			final String errorMsg = getString(R.string.qp_pay_pwd_format_error);
			// The old hint is removed before the red one is added, so the footer holds one hint
			// and passwordHint always points at it.
			footerViews.remove(passwordHint);
			hintText = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview, null);
			String format = "<Font color=red>" + errorMsg + "</Font>";
			hintText.setText(Html.fromHtml(format));
			passwordHint = new ItemLayout(hintText, null);
			footerViews.add(passwordHint);
			resetAndShowFragment();
		} else {
			showWaitDialog(getString(R.string.archive_dlg_archiving));
			new PasswordSubmitter(this).submitPassword(password,
					new PasswordSubmitter.PasswordCallback() {

						public void onResult(JSONObject jsonObject) {
							passwordFragment.setLocked(false);
							hideProgress();
							// Input is unlocked before this check, but no dialog or navigation
							// happens once the activity is closing.
							if (isFinishing()) {
								return;
							}
							int status = jsonObject.optInt("status");
							if (status == ResultCodes.codeHttpOk) {
								pendingPassword = password;
								setLoadingState(true);

							} else {
								passwordFragment.setLocked(false);
								// Statuses 1 to 3, or a message containing the network keyword,
								// get the generic err_1 text.
								if (status == 1 || status == 2 || status == 3
										|| jsonObject.optString("msg").contains("网络")) {
									showConfirmDialog("操作提示", getResources()
											.getString(R.string.err_1), false);
								} else if (jsonObject.optString("status").equals("01019")
										|| jsonObject.optString("status").equals("01020")
										|| jsonObject.optString("status").equals("01040")) {// 钱包账户冻结
									showActionDialog("操作提示",
											"账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书",
											new ConfirmCallback() {

												public void onConfirm() {
													hostActivity.finish();
												}
											});
								} else if (new StringBuilder(status + "").toString()
										.equals("10002")
										|| new StringBuilder(status + "").toString()
												.equals("10001")) {
									// 前往设置密码

									Intent intent = new Intent(hostActivity,
											QpSetPasswordActivity.class);
									intent.putExtra("title", "设置钱包密码");
									// With FLAG_ACTIVITY_NO_HISTORY the setup screen is not kept
									// in the back stack after the user leaves it.
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									hostActivity.startActivity(intent);

								} else {
									final String errorMsg = ErrorMessageParser
											.parseError(jsonObject).toString();
									footerViews.remove(passwordHint);
									hintText = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview, null);
									String format = "<Font color=red>"
											+ errorMsg + "</Font>";
									hintText.setText(Html.fromHtml(format));
									passwordHint = new ItemLayout(hintText, null);
									footerViews.add(passwordHint);
									resetAndShowFragment();
								}
							}

						}
					});
		}

	}

	@Override
	protected final void setLoadingState(boolean show) {
		// Only true does anything here; false leaves the activity open.
		if (show) {
			Intent intent = new Intent();
			intent.putExtra("password", pendingPassword);
			QpSpreadAuthPasswordActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	}
}
