/*
 * Shows the wallet password prompt for the current account and, once the server accepts the
 * entered password, opens QpSetPasswordActivity carrying it. onCreate reads the title extra and
 * calls refreshView. clearInputs, resetState and clearHints each replace one of headerViews,
 * footerViews and actionViews with a fresh list of ItemLayouts. onPasswordFragmentSet checks
 * connectivity and the fragment lock, rejects short input locally, then sends the password through
 * PasswordSubmitter and branches on the reply's status. A success status stores the password and
 * calls setLoadingState(true), which builds the next screen's Intent.
 */
package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 用于常规密码输入
 */
public class QpGeneralAuthPasswordActivity extends QpBasePasswordAuthActivity {
	/**
	 * 业务信息Layout
	 */
	private ItemLayout bizHint;

	/**
	 * 操作提示Layout
	 */
	public ItemLayout actionHint;

	/**
	 * 操作提示TextView
	 */
	public TextView actionHintView;

	/**
	 * 操作区Layout
	 */
	private ItemLayout footerHint;

	/**
	 * 输入的密码
	 */
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		authTitle = getIntent().getStringExtra("title");
		refreshView();// 刷新一次view
	}

	/**
	 * 设置信息提示
	 */
	@Override
	protected final void clearInputs() {
		// 头部
		headerViews = new ArrayList<ItemLayout>();

		// 当前账户
		String accountText = "当前账户:" + DeviceInfo.getPhoneNumber();
		TextView accountTextView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_biz_hints_textview, null);
		accountTextView.setText(accountText);
		bizHint = new ItemLayout(accountTextView, null);
		headerViews.add(bizHint);
	}

	@Override
	protected final void resetState() {
		footerViews = new ArrayList<ItemLayout>();
		actionHintView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_action_hints_textview, null);
		actionHintView.setText("请输入当前的账户钱包密码");
		actionHint = new ItemLayout(actionHintView, null);
		footerViews.add(actionHint);

	}

	@Override
	protected final void clearHints() {
		actionViews = new ArrayList<ItemLayout>();
		footerHint = createForgotPasswordLink();
		actionViews.add(footerHint);
	}

	@Override
	protected final void onPasswordFragmentSet(final String pwd,
			QpPasswordFragment passwordFragment) {
		// 如果并无网络,在本层先拦截
		if (!NetworkUtils.isNetworkConnected(this)) {
			// Unlocking before returning lets the user enter the password again once the network
			// is back.
			NetworkUtils.showNetworkErrorDialog(this);
			passwordFragment.setLocked(false);
			return;
		}

		// The lock makes a submission that arrives while another is in flight return here without
		// sending anything.
		if (passwordFragment.isLocked())
			return;
		passwordFragment.setLocked(true);

		/** 本地判断密码是否合法 */
		if (StringHelper.isBlank(pwd) || pwd.length() < 10) {
			// Blank input, or input under 10 characters, never reaches the server; for example, a
			// 6-character entry gets the red format error in the footer and the fragment is reset
			// for another try.
			String err = getString(R.string.qp_pay_pwd_format_error);
			// The old hint is removed first, so footerViews keeps a single hint instead of
			// stacking one per failure.
			footerViews.remove(actionHint);
			actionHintView = (TextView) getLayoutInflater().inflate(
					R.layout.qp_pwd_v2_action_hints_textview, null);
			actionHintView.setText(Html.fromHtml("<Font color=red>" + err
					+ "</Font>"));
			actionHint = new ItemLayout(actionHintView, null);
			footerViews.add(actionHint);
			resetAndShowFragment();
			return;
		}
		this.showWaitDialog(getString(R.string.archive_dlg_archiving));
		final PasswordSubmitter submitter = new PasswordSubmitter(this);
		submitter.submitPassword(pwd, new PasswordSubmitter.PasswordCallback() {
			@Override
			public void onResult(JSONObject json) {
				passwordFragment.setLocked(false);
				hideProgress();
				if (isFinishing())
					return;
				// 查错
				int errcode = json.optInt("status");
				// The later branches read status again with optString, so the frozen-account codes
				// are compared as text, leading zeros included.
				if (errcode == ResultCodes.codeHttpOk) { // 密码验证成功
					password = pwd;
					setLoadingState(true);
				} else {
					passwordFragment.setLocked(false);
					// 网络错误
					if (errcode == 1 || errcode == 2 || errcode == 3
							|| json.optString("msg").contains("网络")) {
						// Status 1, 2 or 3, or any msg containing 网络, is treated as a network
						// failure and shown with the err_1 string.
						int errorId = R.string.err_1;
						showConfirmDialog("操作提示", getResources().getString(
								errorId), false);
					} else if ((new StringBuilder(json.optString("status"))
							.toString()
							.equals("01019")
							|| (new StringBuilder(json.optString("status"))
									.toString()
									.equals("01020") || (new StringBuilder(
									json.optString("status"))
									.toString()
									.equals("01040"))))) {

						// For these three status strings the only way out of the dialog is
						// confirming, which closes this screen.
						showActionDialog(
								"操作提示",
								"账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书",
								new ConfirmCallback() {

									@Override
									public void onConfirm() {
										hostActivity.finish();

									}
								});

					} else if ((new StringBuilder(String.valueOf(errcode))
							.toString().equals("10002"))
							|| (new StringBuilder(String.valueOf(errcode))
									.toString()
									.equals("10001"))) {
						// Codes 10001 and 10002 open the set-password screen;
						// FLAG_ACTIVITY_NO_HISTORY keeps it off the back stack once the user
						// leaves it.
						Intent i = new Intent(hostActivity,
								QpSetPasswordActivity.class);
						i.putExtra("title", "设置钱包密码");
						i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						hostActivity.startActivity(i);
					} else {
						String error = ErrorMessageParser.parseError(json)
								.toString();
						footerViews.remove(actionHint);
						actionHintView = (TextView) getLayoutInflater()
								.inflate(
										R.layout.qp_pwd_v2_action_hints_textview,
										null);
						actionHintView.setText(Html.fromHtml("<Font color=red>"
								+ error + "</Font>"));
						actionHint = new ItemLayout(actionHintView, null);
						footerViews.add(actionHint);
						resetAndShowFragment();
					}
				}
			}
		});
	}

	@Override
	protected final void setLoadingState(final boolean sucess) {
		if (sucess) {
			Intent intent = new Intent();
			intent.putExtra("currentPassword", password);
			// Only a referer naming QpSettingActivity marks the intent as a password change: it
			// adds the referer, a change title, and the password again as oldpwd. Otherwise only
			// currentPassword is sent.
			if (referer.equals("com.quararex.qp.modules.home.QpSettingActivity")) {
				intent.putExtra("QP_INTENT_REFERER", referer);
				intent.putExtra("title", "修改钱包密码");
				intent.putExtra("oldpwd", password);
			}
			intent.setClass(hostActivity, QpSetPasswordActivity.class);
			startActivity(intent);
		} else {
			// false rebuilds the current screen through refreshView instead of leaving it.
			refreshView();
		}
	}

}
