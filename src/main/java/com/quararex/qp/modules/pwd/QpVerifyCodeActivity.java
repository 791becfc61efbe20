/*
 * Screen where the user enters an SMS code to recover the wallet password. The next button sends
 * the code through PayPwdManager.verifyValidCode and maps the reply's status and error code to a
 * dialog. The resend button sends a request through PayPwdManager and, on success, starts a
 * 60-second countdown. A Timer fires ResendTimerTask each second; it posts message 27 to the
 * handler, which updates the resend button. gotoSetPassword stops that countdown and runs before
 * verifying, before a new countdown starts, when the count ends and in onDestroy.
 */
package com.quararex.qp.modules.pwd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.v2.result.code.ResultCode;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 通过短信验证码找回钱包密码
 */
public class QpVerifyCodeActivity extends QpPwdBaseActivity implements View.OnClickListener {

	private EditText codeInput;
	private TextView tipView;
	private Button resendButton;
	private View tipContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_activity_verify_code);
		// The response callbacks and the showDialog listener use this field for the Toast and the
		// Intent, so it must be set before any click can arrive.
		context = this;
		initTitle(this, "找回钱包密码");
		tipView = (TextView) findViewById(R.id.text_tip);
		tipView.setText(getString(R.string.qp_sms_get_info, QpSdk.getInstance().getCache().getPhoneNumber()));

		codeInput = (EditText) findViewById(R.id.code_input);
		resendButton = (Button) findViewById(R.id.resend_btn);
		findViewById(R.id.resend_btn).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);

		tipContainer = findViewById(R.id.tip_container);
		// The PwdState comes from the PayPwdManager singleton, so these flags hold whatever an
		// earlier step of the flow stored there.
		PwdState pwdState = PayPwdManager.getInstance().getPwdStatus();
		if (pwdState.isTipVisible()) {
			tipContainer.setVisibility(View.VISIBLE);
		}

		// INVISIBLE keeps the tip container's space in the layout, and it overrides the VISIBLE
		// that tipVisible may have set just above.
		if (pwdState.getErrorCode() == 10028) {
			findViewById(R.id.qp_pwd_toptv).setVisibility(View.VISIBLE);
			View containerView = findViewById(R.id.tip_container);
			if (containerView != null) {
				containerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-enables the resend button with the default label; if a countdown is still
		// running, its next tick disables the button again.
		if (resendButton != null) {
			resendButton.setClickable(true);
			resendButton.setEnabled(true);
			resendButton.setText("获取短信");
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_next:
			final String validCode = codeInput.getEditableText().toString();
			// Codes of five characters or fewer are rejected locally: "12345" clears the input and
			// shows a dialog, while "123456" is sent to the server.
			if (validCode.length() <= 5) {
				codeInput.getEditableText().clear();
				showDialog("验证码不正确，请重新输入", false);
			} else {
				gotoSetPassword();
				PayPwdManager.getInstance().verifyValidCode(this, validCode, new JsonResponseCallback() {

					@Override
					public void doResponse(JSONObject json) {
						try {

							// On success the entered code itself is stored as the PwdState token.
							if (json.getInt("status") == ResultCodes.codeHttpOk) {
								PwdState state = PayPwdManager.getInstance().getPwdStatus();
								if (state != null) {
									state.setToken(validCode);
								}
								showManualVerifyFailed();
							} else {
								int errCode = json.getInt("code");
								// Codes 10025 and 10026 show the over-limit message, which leads
								// back to settings on confirm; the return skips the generic
								// handling below.
								if (errCode == 10025
										|| errCode == 10026) {
									String info = getString(R.string.qp_valid_error_times_overlimit);
									showDialog(info, true);
									return;
								}

								String msg;
								// 10054, 10052 and 19990 share one message, 10051 gets fixed text,
								// and any other code uses the server's "msg", falling back to
								// err_1003 when it is empty. Of these, only 10051 leads to
								// settings on confirm.
								if (errCode == 10054) {
									msg = getString(R.string.qp_sms_validcode_error);
								} else if (errCode == 10052) {
									msg = getString(R.string.qp_sms_validcode_error);
								} else if (errCode == 19990) {
									msg = getString(R.string.qp_sms_validcode_error);
								} else if (errCode == 10051) {
									msg = "短信请求次数过多，今日无法操作，点击确定，返回设置页面";
								} else {
									msg = json.optString("msg");
								}
								if (TextUtils.isEmpty(msg)) {
									msg = getString(R.string.err_1003);
								}
								showDialog(msg, errCode == 10051);
							}
						} catch (Exception e) {
							showDialog(getString(R.string.err_1003), false);
						}
					}
				});
			}
			break;

		case R.id.resend_btn:
			// The wait dialog is hidden as the first UI step of the response callback.
			displayWaitDialog(null, false);
			PayPwdManager.getInstance().queryAppealInfo(new JsonResponseCallback() {

				@Override
				public void doResponse(JSONObject json) {

					String logInfo = "json-->" + json;
					DebugLog.debug();

					hideWaitDialog();

					// The status is compared as an int with codeHttpOk, and as a string with the
					// ResultCode codes through equals on statusStr.
					int status = json.optInt("status");
					String statusStr = status + "";
					String msg = json.optString("msg");

					if (status == ResultCodes.codeHttpOk) {
						Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
						// Cancelling any running countdown first means only one Timer posts ticks.
						// The new one first fires after 1000 ms and then every 1000 ms.
						gotoSetPassword();
						timer = new Timer();
						timerTask = new ResendTimerTask();
						secondsLeft = 60;
						timer.schedule(timerTask, 1000, 1000);
					} else if (statusStr.equals(ResultCode.SMS_SEND_45_SECONDE.getCode())) {
						showDialog("一分钟内不能重复发送", true);
					} else if (statusStr.equals(ResultCode.SMS_CODE_EXPIRE.getCode())) {
						showDialog("验证码已过期，请重新获取短信", true);
					} else if (statusStr.equals(ResultCode.SMS_SEND_24_HOURS.getCode())) {
						showDialog("短信请求次数过多，今日无法操作。", true);
					} else {
						msg = TextUtils.isEmpty(msg) ? "发送验证码失败，请重试" : msg;
						showDialog(msg, true);
					}

				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog cannot be cancelled, so only its confirm button closes it. With goToSettings,
	 * confirm starts QpSettingActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
	 * above an existing settings instance in the task.
	 */
	final void showDialog(String info, final boolean goToSettings) {

		WineAlertDialog dlg = new WineAlertDialog.Builder(this).setMessage(info).setTitleResId(R.string.qp_operate_tip)
				.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (goToSettings) {
							Intent intent = new Intent(context, QpSettingActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						dialog.cancel();
					}
				}).create();

		dlg.setCancelable(false);
		dlg.show();
	}

	@Override
	protected void onDestroy() {

		// Stopping the Timer here keeps its thread from posting ticks to the handler after the
		// activity is gone.
		gotoSetPassword();
		super.onDestroy();
	}

	/**
	 * Countdown state shared by the resend callback, the handler and gotoSetPassword.
	 */
	TimerTask timerTask;
	Timer timer;
	int secondsLeft;
	Context context;

	/**
	 * Cancels and clears both the Timer and its task; when nothing is running it does nothing.
	 */
	final void gotoSetPassword() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	// 每秒通知界面刷新重发倒计时
	final class ResendTimerTask extends TimerTask {
		@Override
		public void run() {
			// run executes on the Timer's own thread, so it only posts message 27. The handler
			// then touches the button on the Looper of the thread that built the activity.
			Message msg = handler.obtainMessage(27);
			msg.sendToTarget();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 27:
				// Trace: secondsLeft starts at 60, the first tick shows 60 and leaves 59, and the
				// tick that shows 1 leaves 0. The next tick, about 61 s after the start, stops the
				// Timer and restores the button.
				if (secondsLeft <= 0) {
					gotoSetPassword();
					resendButton.setClickable(true);
					resendButton.setEnabled(true);
					resendButton.setText("获取短信");
				} else {
					resendButton.setClickable(false);
					resendButton.setEnabled(false);
					resendButton.setText(getString(R.string.qp_sms_reget_timer, secondsLeft));
					secondsLeft--;
				}
				break;
			}
		}
	};

}
