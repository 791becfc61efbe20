/*
 * Drives a withdrawal password step. It reads the withdrawal details passed in the intent, asks
 * the server for arrival tips in the background, and builds the header, footer and action rows for
 * the password panel. When the panel reports a password, onPasswordFragmentSet checks the network
 * and the input length, encrypts the password with a random salt, and posts it with the card and
 * device fields. Each response status then maps to a dialog or to a red hint in the footer. The
 * tips reply arrives through doResponse and updates tipText and tipView, which the header and the
 * success message both read.
 */
package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.notice.NoticeItem;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.modules.withdraw.WithdrawInfo;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONObject;

public class QpWithdrawAuthPasswordActivity extends QpBasePasswordAuthActivity
		implements QpRequest.JsonResponseCallback {

	/**
	 * Withdrawal details taken from the intent in onCreate; every view builder and request in this
	 * class reads it, so it must be set before any of them run.
	 */
	WithdrawInfo commonParams;
	private TextView tipView;

	public TextView actionHintView;

	public ItemLayout actionHintItem;

	private ItemLayout amountHintItem;
	private ItemLayout tipHintItem;

	private ItemLayout submitItem;
	/**
	 * Arrival tip from the tips reply; stays null until that reply succeeds, and the success
	 * message treats null as an empty string.
	 */
	String tipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		authTitle = "输入钱包密码";

		// get common params from intent
		Intent data = getIntent();
		// The extra must be present, since the following lines call into it without a null check.
		commonParams = (WithdrawInfo) data
				.getSerializableExtra("QP_INTENT_COMMON_PARAMS");
		Bundle params = new Bundle();

		params.putString("cardType", "DEBIT_CARD");
		params.putString("bankCode", commonParams.getUserName());

		// The tips request runs asynchronously with this activity as its callback, so its reply
		// lands in doResponse and may arrive after refreshView below.
		new QpHttpClient(this).requestAsync(
				ApiEndpoints.queryArrivalTipsPath, null, params, this);

		this.refreshView();
	}

	@Override
	protected final void clearInputs() {
		// Rebuilds the header list from scratch on each call, so repeated calls don't accumulate
		// rows.
		headerViews = new ArrayList<ItemLayout>();

		String bankName = BankIconUtils.buildBankNameShort(commonParams);
		String amount = commonParams.getAmount() + "";
		amount = TextFormat.formatMoney(amount);
		String text = this.getResources().getString(
				R.string.withdraw_paypwd_tip1, amount, bankName);

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The amount is taken to start at character 6 of the formatted string; for example, an
		// amount of "100.00" gets its spans from 6 to 12.
		int amountSpanFrom = 6;
		int amountSpanTo = amountSpanFrom + amount.length();
		// The bank name is taken to sit right before a trailing "卡" at the end of the text; for
		// example, text of length 30 and a 4-character bank name give bankSpanFrom = 30 - 5 = 25
		// and bankSpanTo = 29.
		int bankSpanFrom = text.length() - (bankName + "卡").length();
		int bankSpanTo = bankSpanFrom + bankName.length();

		ssb.append(text);
		int amountColor = Color.parseColor("#ff8f17");
		ssb.setSpan(new ForegroundColorSpan(amountColor), amountSpanFrom,
				amountSpanTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The amount is sized at 24 and the bank name at 22, both in dp because the second
		// argument is true.
		ssb.setSpan(new AbsoluteSizeSpan(24, true), amountSpanFrom,
				amountSpanTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(amountColor), bankSpanFrom,
				bankSpanTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new AbsoluteSizeSpan(22, true), bankSpanFrom, bankSpanTo,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView bizHintTV1 = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_biz_hints_textview, null);
		bizHintTV1.setText(ssb);
		TextView bizHintTV2 = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_biz_hints_textview, null);
		// If the tips reply has not arrived yet, the second hint starts empty and doResponse fills
		// it later through tipView.
		if (tipText != null) {
		    bizHintTV2.setText(getString(R.string.withdraw_paypwd_tip2, tipText));
		}

		amountHintItem = new ItemLayout(bizHintTV1, null);
		headerViews.add(amountHintItem);
		tipHintItem = new ItemLayout(bizHintTV2, null);
		headerViews.add(tipHintItem);

		// Kept so doResponse can update the tip line in place; doResponse ignores replies while
		// this is still null.
		tipView = bizHintTV2;
	}

	@Override
	protected final void resetState() {
		// The footer holds one action hint row, which the error paths later remove by reference
		// through actionHintItem and replace.
		footerViews = new ArrayList<ItemLayout>();
		actionHintView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_action_hints_textview, null);
		actionHintView.setText("输入钱包密码即确认");
		actionHintItem = new ItemLayout(actionHintView, null);
		footerViews.add(actionHintItem);

	}
	
	@Override
	protected final void clearHints() {
		actionViews = new ArrayList<ItemLayout>();
		// The only action row is the one returned by createForgotPasswordLink.
		submitItem = createForgotPasswordLink();
		actionViews.add(submitItem);
	}

	@Override
	protected final void onPasswordFragmentSet(final String password,
			final QpPasswordFragment fragment) {
		// With no network, the fragment is unlocked again so the user can retry after the error
		// dialog.
		if (!NetworkUtils.isNetworkConnected(this)) {
			NetworkUtils.showNetworkErrorDialog(this);
			// re-enable input
			fragment.setLocked(false);
			return;
		}
		// set ui state
		if (fragment.isLocked()) {
			return;
		}

		// This locks the passwordFragment field rather than the argument, and the response handler
		// unlocks that same field.
		passwordFragment.setLocked(true);

		// validate password string
		boolean validateFlag = StringHelper.isBlank(password)
				|| password.length() < 10;
		if (validateFlag) {
			String alert = getString(R.string.qp_pay_pwd_format_error);

			// The old hint row is removed by reference and a red one is appended, so the footer
			// shows one action hint in place of the old one.
			footerViews.remove(actionHintItem);

			actionHintView = (TextView) getLayoutInflater().inflate(
					R.layout.qp_pwd_v2_action_hints_textview, null);
			actionHintView
					.setText(Html.fromHtml("<Font color=red>" + alert + "</Font>"));
			actionHintItem = new ItemLayout(actionHintView, null);
			footerViews.add(actionHintItem);

			resetAndShowFragment();

			return;
		}

		// construct params and send request to target url
		showWaitDialog(getString(R.string.qp_wait));

		// build post params
		Bundle params = new Bundle();
		// A fresh 24-character salt is made for each submission; it keys the password encryption
		// and is itself sent encrypted.
		String salt = RandomUtils.randomString(24);
		params = buildEncryptedBundle(params, "password", password, salt);

		params.putString("bankCode", commonParams.getUserName());
		params.putString("bankName", commonParams.getBankName());
		params.putString("amount", commonParams.getAmount() + "");
		params.putString("bankCity", commonParams.getCity());
		params.putString("bankProvince", commonParams.getProvince());
		params.putString("bankBranch", commonParams.getBankBranch());
		params.putString("cardNo", commonParams.getMobile());
		params.putString("imsi", DeviceInfo.getImsi());
		params.putString("imei", DeviceInfo.getImei());

		String targetUrl = ApiEndpoints.withdrawPath;

		new QpHttpClient(this).requestAsync(targetUrl, null, params,
				new QpRequest.JsonResponseCallback() {

					@Override
					public void doResponse(JSONObject response) {
						try {
							// The progress dialog closes and the panel unlocks before any status
							// check, so every reply that reaches this point, including a null one,
							// leaves input enabled.
							hideProgress();
							passwordFragment.setLocked(false);
							if (response == null) {
								showConfirmDialog("操作提示", "返回错误!", false);
								return;
							}
							int status = response.getInt(ResponseKey.STATUS
									.getKey());
							// Status 200 shows the success message with the amount and the tip, or
							// with an empty string when no tip arrived.
							if (200 == status) {
								String message = getResources().getString(
										R.string.withdraw_success,
										commonParams.getAmount(),
										tipText == null ? "" : tipText);
								showConfirmDialog("操作提示", message, true);
							} else if (10020 == status) {//密码错误提醒
								JSONObject extention = response.getJSONObject("result")
										.getJSONObject("extention");
								String errorCnt = extention
										.optString("pwd_wrong_count");
								String maxWrongCount = extention
										.optString("pwd_max_wrong_count");
								String lockTime = extention
										.optString("pwd_locked_time");
								// Remaining tries are the server's maximum minus its wrong count;
								// for example, a maximum of "5" and a count of "3" give 2, and 0
								// or less switches to the locked message. Non-numeric counts throw
								// and fall to the catch, which only hides progress.
								int remain = Integer.parseInt(maxWrongCount)
										- Integer.parseInt(errorCnt);
								String message = "密码输入错误，还可重试" + remain + "次";
								//密码锁定了
								if (remain <= 0) {
									// The lock time is read as minutes and converted to
									// milliseconds; for example, "30" becomes 30*60*1000 =
									// 1,800,000 ms for formatDuration.
									message = "密码已被锁定（请在" + TextFormat.formatDuration(Integer.parseInt(lockTime)*60*1000) + "后再试）";
								}
								footerViews.remove(actionHintItem);

								actionHintView = (TextView) getLayoutInflater()
										.inflate(
												R.layout.qp_pwd_v2_action_hints_textview,
												null);
								actionHintView.setText(Html.fromHtml("<Font color=red>" + message + "</Font>"));
								actionHintItem = new ItemLayout(actionHintView, null);
								footerViews.add(actionHintItem);

								resetAndShowFragment();
								
							} else if (10021 == status) {
								// Status 10021 shows a lock message built with the same
								// minutes-to-milliseconds conversion as above.
								String lockTime = response.getJSONObject("result")
										.getJSONObject("extention")
										.optString("pwd_locked_time");
								String message = "钱包密码锁定"+",请在"+TextFormat.formatDuration(Integer.parseInt(lockTime)*60*1000)+"后再试";
								footerViews.remove(actionHintItem);

								actionHintView = (TextView) getLayoutInflater()
										.inflate(
												R.layout.qp_pwd_v2_action_hints_textview,
												null);
								actionHintView.setText(Html.fromHtml("<Font color=red>" + message + "</Font>"));
								actionHintItem = new ItemLayout(actionHintView, null);
								footerViews.add(actionHintItem);

								resetAndShowFragment();
							} else {
								String msg = response.getString(ResponseKey.MSG
										.getKey());
								// Other statuses show the server's message; only 30007 passes true
								// as the last dialog argument, as success does.
								showConfirmDialog("操作提示", msg, 30007 == status);
							}
						} catch (Exception e) {
							// Any parse failure only hides progress and leaves the current hints
							// as they are.
							hideProgress();
						}
					}
				});
	}

	/**
	 * Encrypts the salt with the public certificate from CertLoader, encrypts the password with
	 * the salt, and stores them under "encryptKey" and pwdKey in v, or in a new Bundle when v is
	 * null. The salt is turned into UTF-16LE bytes first, so a 24-character salt becomes 48 bytes;
	 * a failure in that step or in its encryption is rethrown as a RuntimeException.
	 */
	private Bundle buildEncryptedBundle(Bundle v, String pwdKey, String pwd,
			String salt) {
		if (v == null) {
			v = new Bundle();
		}

		X509Certificate certificate = null;
		String pubCertBytes = CertLoader.loadCert(this);
		certificate = CryptoUtils.parseCertificate(pubCertBytes);

		String encSeeds;
		try {
			byte[] seeds = salt.getBytes("utf-16le");
			encSeeds = CryptoUtils.encrypt(seeds, certificate);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String encPwd = CryptoUtils.encrypt(pwd, salt);

		v.putString("encryptKey", encSeeds);
		v.putString(pwdKey, encPwd);
		return v;
	}

	@Override
	protected final void setLoadingState(boolean enabled) {
		// True opens the wallet tab before closing; either way the activity finishes.
		if (enabled)
			YouNiLauncher.openWalletTab(this);
		finish();

	}

	@Override
	public void doResponse(JSONObject response) {
		// Skips replies that arrive once the activity is finishing, or before clearInputs has set
		// tipView.
		if (isFinishing() || tipView == null) {
			return;
		}
		try {
			int status = response.optInt("status");
			if (200 == status) {
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					JSONObject tips = result.optJSONObject("QP_TIPS");
					NoticeItem[] ret = NoticeItem.parseList(tips);
					if (ret != null) {
						// Only the first parsed notice supplies the tip; any exception in this
						// block is swallowed and the tip stays as it was.
						tipText = ret[0].message;
					    tipView.setText(getString(R.string.withdraw_paypwd_tip2, tipText));
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
