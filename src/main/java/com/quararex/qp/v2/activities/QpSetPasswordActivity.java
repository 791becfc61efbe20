/*
 * Runs the screen where the user draws a wallet pattern password twice, in one of three modes:
 * first-time setup, reset, or change of an existing password. onCreate reads the mode from the
 * intent and may log in or authenticate. The three overrides then fill the inherited header,
 * footer and action view lists. Each drawn pattern arrives in onPasswordFragmentSet, which keeps
 * the first drawing in firstPassword and submits only when a second drawing matches it. Clearing
 * firstPassword and calling refreshView goes back to the first drawing, which both the back button
 * and the back key do.
 */
package com.quararex.qp.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.wallet.PasswordChanger;
import com.quararex.qp.modules.wallet.PayPasswordSetter;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v2.result.code.ResultCode;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An existing password in the intent means a change; none means first-time setup, unless the reset
 * flag turns it into a reset.
 */
public class QpSetPasswordActivity extends QpBasePasswordAuthActivity {

	/**
	 * 没有旧密码时为首次设置密码
	 */
	public boolean firstTimeSetup;

	public CheckBox agreementCheckBox;

	/**
	 * Comes from the "oldpwd" extra; the change request sends it, and a new drawing equal to it is
	 * rejected.
	 */
	private String oldPassword;

	/**
	 * 是否是重置密码请求
	 */
	private boolean isResetPassword;

	/**
	 * Holds the first drawing until the second one is compared; null or empty means the user is
	 * still on the first drawing.
	 */
	private String firstPassword;

	private ItemLayout accountHint;

	private RelativeLayout privacyLayout;

	private TextView privacyLink;

	private ItemLayout privacyHint;

	private ItemLayout firstHint;

	private TextView hintView;

	private ItemLayout drawHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode fields must be read before refreshView, because the three view-building
		// overrides branch on them.
		final Intent intent = getIntent();
		authTitle = intent.getStringExtra("title");
		oldPassword = intent.getStringExtra("oldpwd");
		firstTimeSetup = TextUtils.isEmpty(oldPassword);
		isResetPassword = intent.getBooleanExtra("isResetPassword", false);
		hostActivity = this;
		// Decides whether to call login() or authenticate() when DeviceInfo reports no token.
		boolean selfLogin = (DeviceInfo.getPhoneNumber() == SendMoneyHelper
				.getSelfMobileNumber()) ? true : false;
		if (!DeviceInfo.getToken()) {
			if (!selfLogin && DeviceInfo.getTicket()) {
				login();
			} else {
				authenticate(SendMoneyHelper.getSelfMobileNumber());
			}
		}

		refreshView();

		// Until the first drawing is handled, back leaves for the home tab; onPasswordFragmentSet
		// later replaces this listener.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YouNiLauncher.openHomeTab(hostActivity);
			}
		});

	}

	@Override
	protected final void clearInputs() {
		// A new list replaces the old one on each call, so the account line is never added twice.
		headerViews = new ArrayList<ItemLayout>();
		final String currentAccount = "当前账户:" + DeviceInfo.getPhoneNumber();
		TextView accountText = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_biz_hints_textview, null);
		accountText.setText(currentAccount);
		accountHint = new ItemLayout(accountText, null);
		headerViews.add(accountHint);
	}

	@Override
	protected final void resetState() {
		footerViews = new ArrayList<ItemLayout>();
		// Callers from the settings screen and reset requests get one new-password hint; everyone
		// else gets a first-use hint plus a draw hint.
		if (referer.equals("com.quararex.qp.modules.home.QpSettingActivity")
				|| isResetPassword) {
			firstHint = createHintView(R.layout.qp_pwd_v2_action_hints_textview, "用手指画出您的新钱包密码");
			footerViews.add(firstHint);
		} else {
			firstHint = createHintView(R.layout.qp_pwd_v2_action_hints_textview, "这是你首次使用Youni钱包服务");
			drawHint = createHintView(R.layout.qp_pwd_v2_action_hints_textview, "请用手指画出账户钱包密码");
			footerViews.add(firstHint);
			footerViews.add(drawHint);
		}
	}

	@Override
	protected final void clearHints() {
		actionViews = new ArrayList<ItemLayout>();
		// The agreement checkbox is built only for first-time setup without reset, so
		// agreementCheckBox stays null in the other modes.
		if (firstTimeSetup && !isResetPassword) {

			privacyLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.qp_pwd_v2_privacy_chk_box,
					null);
			agreementCheckBox = (CheckBox) privacyLayout
					.findViewById(R.id.agreement_chk_box);
			privacyLink = (TextView) privacyLayout
					.findViewById(R.id.qp_privacy_view_link);
			privacyLink.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					View privacyAgreementView = getLayoutInflater().inflate(
							R.layout.qp_privacy_dialog_webview, null);
					final WebView webView = (WebView) privacyAgreementView
							.findViewById(R.id.qp_privacy_dialog_webview);
					final View progressBar = privacyAgreementView
							.findViewById(R.id.qp_privacy_dialog_progressbar);

					// The progress bar stays visible until the agreement page finishes loading in
					// the dialog's WebView.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							if (progressBar.getVisibility() != View.GONE) {
								progressBar.setVisibility(View.GONE);
							}
						}

					});

					webView.loadUrl("http://wallet.example/protocol/agreement.html");
					YNAlertDialog.Builder privacyAlertBuilder = new YNAlertDialog.Builder(
							QpSetPasswordActivity.this);
					privacyAlertBuilder
							.setMessage(R.string.qp_privacy_dialog_title);
					privacyAlertBuilder.setView(privacyAgreementView);
					privacyAlertBuilder.setPositiveButton(
							R.string.alert_dialog_ok, null);
					privacyAlertBuilder.show();
				}
			});
			privacyHint = new ItemLayout(privacyLayout, null);
			actionViews.add(privacyHint);
		}
	}

	@Override
	protected final void onPasswordFragmentSet(String password, QpPasswordFragment fragment) {
		// With no network, input is unlocked and the drawing is dropped, so firstPassword keeps
		// any earlier value.
		if (!NetworkUtils.isNetworkConnected(this)) {
			NetworkUtils.showNetworkErrorDialog(this);
			fragment.setLocked(false);
			return;
		}
		if (fragment.isLocked()) {
			return;
		}
		// From here on, back clears a pending first drawing instead of leaving, and finishes the
		// activity if there is none.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(firstPassword)) {
					finish();
				} else {
					firstPassword = null;
					refreshView();
				}
			}
		});
		// Input stays locked until a branch below restarts input or a request callback unlocks it.
		passwordFragment.setLocked(true);
		if (firstTimeSetup && !isResetPassword) {
			QpEventReporter.report(this, "qp_first_setpwd", null);
			// A missing checkbox counts as unchecked, so setup cannot go on without agreement.
			boolean agreementNotChecked = (agreementCheckBox != null) ? !agreementCheckBox.isChecked() : true;
			if (agreementNotChecked) {
				showAlert(getString(R.string.qp_operate_tip),
						getString(R.string.qp_agreement_msg));
				agreementCheckBox.requestFocus();
				refreshView();
			} else {
				// A drawing shorter than 10 characters is rejected here. After that, a matching
				// second drawing is submitted, a mismatch discards both, and with no first drawing
				// the current one is stored.
				if (isInvalidPattern(password)) {
					showManualVerifyFailed();
					restartInput();
				} else if (firstPassword != null && firstPassword.equals(password)) {
					// 开始提交
					showWaitDialogSafely(getString(R.string.archive_dlg_archiving), false);
					// On either result input is unlocked and the progress dialog hidden; the flag
					// passed to showConfirmDialog is true only on success.
					PayPasswordSetter.SetPasswordCallback setPasswordCallback = new PayPasswordSetter.SetPasswordCallback() {

						public void onResult(boolean success, String responseMsg) {
							passwordFragment.setLocked(false);
							hideProgress();
							if (success) {
								showConfirmDialog("操作提示", "钱包密码已设置，请务必牢记！",
										true);
							} else {
								showConfirmDialog("操作提示", responseMsg, false);
							}
						}
					};
					new PayPasswordSetter(QpSetPasswordActivity.this)
							.setPayPassword(password, setPasswordCallback);
				} else if (firstPassword != null && !firstPassword.equals(password)) {
					firstPassword = null;
					showAlert(getString(R.string.qp_operate_tip), getString(R.string.qp_password_draw_repeat_error));
					refreshView();
				} else {
					firstPassword = password;
					showRedrawHint();
					// 开始第二次画线
					actionViews = new ArrayList<ItemLayout>();
					restartInput();
				}
			}
		}else if(isResetPassword){
			if(isInvalidPattern(password)){
				showManualVerifyFailed();
				resetAndShowFragment();
			}else if(firstPassword!=null&&firstPassword.equals(password)){
				showWaitDialog(getString(R.string.archive_dlg_archiving));
				// Sends the matched password to the reset service; the response's "status" field
				// picks the message and the finishOnSuccess value.
				PayPwdManager.getInstance().submitUnfreeze(password,
						new QpRequest.JsonResponseCallback() {

							@Override
							public void doResponse(JSONObject jsonObject) {
								hideProgress();
								passwordFragment.setLocked(false);
								final String status = jsonObject.optString("status");
								if(status.equals(ResultCode.SMS_CODE_EXPIRE.getCode())){
									showConfirmDialog("操作提示", "验证码已过期，请重新获取短信！", false);
								}else if(status.equals("200")){
									// Status "200" leaves finishOnSuccess false, so
									// setLoadingState(true) stores the preference and returns to
									// the referrer. Any other message sets it true, so the view is
									// refreshed instead.
									finishOnSuccess = false;
									showConfirmDialog("操作提示", "钱包密码已修改，请务必牢记！", true);
								}else{
									String msg = jsonObject.optString("msg");
									finishOnSuccess = true;
									showConfirmDialog("操作提示", msg, true);
								}
								
							}
						});
			}else if(firstPassword!=null&&!firstPassword.equals(password)){
				firstPassword = null;
				showAlert(getString(R.string.qp_operate_tip),
						getString(R.string.qp_password_draw_repeat_error));
				refreshView();
			}else{
				firstPassword = password;
				showRedrawHint();
				restartInput();
			}
		}else {
			if (isInvalidPattern(password)) {
				showManualVerifyFailed();
				resetAndShowFragment();
			} else if (firstPassword != null && firstPassword.equals(password)) {
				showWaitDialog(getString(R.string.archive_dlg_archiving));
				PasswordChanger passwordChanger = new PasswordChanger(
						QpSetPasswordActivity.this);
				// Sends both the new and the old password; the callback unlocks input and reports
				// the server message on failure.
				passwordChanger.changePassword(password, oldPassword,
						new PasswordChanger.ChangePasswordCallback() {

							public void onChangeResult(boolean success,
									String responseMsg) {
								passwordFragment.setLocked(false);
								hideProgress();
								if (success) {
									showConfirmDialog("操作提示", "钱包密码已修改，请务必牢记！",
											true);
								} else {
									showConfirmDialog("操作提示", responseMsg, false);
								}
							}
						});
			} else if (firstPassword != null && !firstPassword.equals(password)) {
				firstPassword = null;
				showAlert(getString(R.string.qp_operate_tip),
						getString(R.string.qp_password_draw_repeat_error));
				refreshView();
			} else if (password.equals(oldPassword)) {
				final String errorMsg = getString(R.string.qp_pay_pwd_the_same);
				footerViews = new ArrayList<ItemLayout>();
				hintView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview, null);
				String format = "<Font color=red>" + errorMsg + "</Font>";
				hintView.setText(Html.fromHtml(format));
				firstHint = new ItemLayout(hintView, null);
				footerViews.add(firstHint);

				resetAndShowFragment();
			} else {
				firstPassword = password;
				showRedrawHint();
				restartInput();
			}
		}

	}

	/**
	 * Read by setLoadingState; only the reset branch sets it, so in the other modes it keeps its
	 * default of false.
	 */
	boolean finishOnSuccess;

	private void showRedrawHint() {
		// The footer is replaced, not appended to, so only the redraw hint shows.
		footerViews = new ArrayList<ItemLayout>();
		firstHint = createHintView(R.layout.qp_pwd_v2_action_hints_textview, "再画一次，务必牢记您的钱包密码");
		footerViews.add(firstHint);
	}

	private void showManualVerifyFailed() {
		final String errorMsg = getString(R.string.qp_pay_pwd_format_error);
		footerViews = new ArrayList<ItemLayout>();
		hintView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview, null);
		String format = "<Font color=red>" + errorMsg + "</Font>";
		hintView.setText(Html.fromHtml(format));
		firstHint = new ItemLayout(hintView, null);
		footerViews.add(firstHint);
		// Clearing actionViews also hides the agreement checkbox after a rejected drawing.
		actionViews = new ArrayList<ItemLayout>();
	}

	private static boolean isInvalidPattern(String pwd) {
		// Blank or shorter than 10 characters is invalid; for example, a 9-character drawing fails
		// and a 10-character one passes.
		return StringHelper.isBlank(pwd) || pwd.length() < 10;
	}

	@Override
	protected final void setLoadingState(boolean show) {
		// With true and finishOnSuccess false, the "qp_need_pattern_lock" preference is set to
		// false before returning to the referrer. With false, the home tab opens.
		if (show) {
			if (finishOnSuccess) {
				refreshView();
			} else {
				getApplicationContext();
				QpPrefs.putBoolean("qp_need_pattern_lock", false);
				returnToReferrer();
			}
		} else {
			YouNiLauncher.openHomeTab(hostActivity);
		}
	}

	private void showAlert(String title, String msg) {
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		// The button's listener does nothing, so the dialog only closes and the caller's
		// refreshView decides what comes next.
		builder.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 仅关闭对话框
			}
		});

		builder.create().show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		// Only ACTION_DOWN of the back key is consumed; the matching ACTION_UP and all other keys
		// go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Does the same as the replaced back-button listener, except that it opens the home
			// tab rather than calling finish().
			if (TextUtils.isEmpty(firstPassword)) {
				YouNiLauncher.openHomeTab(hostActivity);
			} else {
				firstPassword = null;
				refreshView();
			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

}
