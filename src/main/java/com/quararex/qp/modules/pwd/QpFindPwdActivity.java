/*
 * Drives the wallet password recovery screen from the stored PwdState held by PayPwdManager.
 * Launch extras decide the entry path. A finished recovery closes the screen, and an accepted
 * reset request forces code 10027 and redraws. Otherwise a network check leads to the wallet check
 * and, in onWalletReady, to a status query. refreshPwdState maps the error code onto the waiting
 * panel, the result panel or the frozen-time tip, or hands off to QpVerifyCodeActivity, while back
 * handling and the unlock result read the same shared status.
 */
package com.quararex.qp.modules.pwd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.wallet.DialogUtils;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.v2.activities.QpReliveLockedPwdAuthPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

/**
 * 找回钱包密码.
 */
public class QpFindPwdActivity extends QpPwdBaseActivity implements
		View.OnClickListener {

	/**
	 * Set to this in onCreate; refreshPwdState, onClick and showError calls use it as the Context,
	 * so it must be assigned before any of them runs.
	 */
	Context context;
	private TextView serviceFrozenTip;
	private LinearLayout waitContainer;
	private LinearLayout resultContainer;
	private TextView inappealTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_activity_findpwd);
		context = this;
		initTitle(this, "找回钱包密码");
		serviceFrozenTip = (TextView) findViewById(R.id.pwd_service_frozen);
		waitContainer = (LinearLayout) findViewById(R.id.wait_container);
		waitContainer.setVisibility(View.GONE);
		resultContainer = (LinearLayout) findViewById(R.id.result_container);
		inappealTip = (TextView) findViewById(R.id.inappeal_tip);
		resultContainer.setVisibility(View.GONE);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_release).setOnClickListener(this);

		Intent intent = getIntent();
		// A finished recovery needs no screen, and returning here skips startFindPwd so no status
		// query or dialog starts.
		if (intent.getBooleanExtra("extra_find_pwd_ok", false)) {
			finish();
			return;
		} else if (intent.getBooleanExtra("extra_query_reset_pwd_ok", false)) {
			PwdState pwdStatus = PayPwdManager.getInstance().getPwdStatus();
			if (pwdStatus != null) {
				// Forces the stored code to 10027 so refreshPwdState shows the result panel; with
				// no stored status the refresh changes nothing.
				pwdStatus.setErrorCode(10027);
			}
			refreshPwdState();
			return;
		} else {
			startFindPwd();
		}
	}

	private void startFindPwd() {
		// Without a connection the wallet check is skipped and both dialog buttons end the
		// activity, one of them after opening a help page in a browser.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			checkWalletStatus();
		} else {
			DialogUtils.showTwoButtonDialog(this,
					getString(R.string.network_exception_title),
					getString(R.string.network_exception),
					getString(R.string.check_network),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setDataAndType(Uri.parse("http://help.example"),
									"text/html");
							startActivity(intent);
							finish();
						}
					}, getString(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.cancel();
							finish();
						}
					});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Same extras as onCreate, but the stored code is not changed here, so the redraw follows
		// whatever status PayPwdManager currently holds.
		if (intent.getBooleanExtra("extra_find_pwd_ok", false)) {
			finish();
			return;
		} else if (intent.getBooleanExtra("extra_query_reset_pwd_ok", false)) {
			refreshPwdState();
			return;
		}
	}

	@Override
	protected final void onWalletReady() {
		// The wait dialog stays up until the status query answers; hiding it is the first step of
		// every response path.
		displayWaitDialog(null, false);
		PayPwdManager.getInstance().queryPwdStatus(new QpRequest.JsonResponseCallback() {

			@Override
			public void doResponse(final JSONObject response) {
				hideWaitDialog();
				int status = response.optInt("status");
				if (status == ResultCodes.codeHttpOk) {
					refreshPwdState();
				} else {
					// Status 2 gets a fixed network message; other failures pass the server msg,
					// or null when it is absent, so showError falls back to a code lookup.
					if (2 == status) {
						showMessage("网络异常,请检查手机网络是否正常", "操作提示");
					} else {
						String msg = response.optString("msg", null);
						showError(context, status, msg);
					}
				}

			}
		});
	}

	public final void showError(Context context, int errorCode, String errorMsg) {

		// Only a null message is replaced by DeviceInfo.getErrorMessage, and an empty string is
		// shown as is. Confirming the dialog closes the activity.
		String errorInfo = errorMsg;
		if (errorInfo == null) {
			errorInfo = DeviceInfo.getErrorMessage(errorCode);
		}

		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(context);
		builder.setTitleResId(R.string.qp_tip)
		.setMessage(errorInfo)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
				finish();
			}
		});

		builder.show();
	}

	final void refreshPwdState() {
		PwdState pwdStatus = PayPwdManager.getInstance().getPwdStatus();
		if (pwdStatus != null) {
			int code = pwdStatus.getErrorCode();
			// Codes other than 0, 10026, 10027 and 10028 leave the views as they are, as does a
			// null status.
			switch (code) {
			case 0:
			case 10028:
				// The qp_send_sms preference decides between waiting on this screen and going to
				// QpVerifyCodeActivity; the return after finish skips any further view changes.
				if (QpPrefs.contains("qp_send_sms", context)) {
					if (pwdStatus.getErrorCode() == 10028) {
						((TextView) findViewById(R.id.qp_pwd_toptv))
								.setText(R.string.qp_pwd_outappeal_tip_continue);
						View tipContainer = findViewById(R.id.tip_container);
						if (tipContainer != null) {
							tipContainer.setVisibility(View.INVISIBLE);
						}
					}
					waitContainer.setVisibility(View.VISIBLE);
					resultContainer.setVisibility(View.GONE);
				} else {
					startActivity(new Intent(context,
							QpVerifyCodeActivity.class));
					finish();
					return;
				}
				break;
			// 冻结
			case 10026:
				waitContainer.setVisibility(View.GONE);
				resultContainer.setVisibility(View.GONE);
				serviceFrozenTip.setVisibility(View.VISIBLE);
				String validCode = pwdStatus.getValidCode();
				// The default end is 72 hours from now and is replaced by validCode when one is
				// present.
				long endTime = System.currentTimeMillis() + 72 * 60 * 60 * 1000;
				long time = DeviceInfo.getTimeDistance();
				if (validCode != null) {
					endTime = Long.parseLong(validCode);
				}
				// Remaining minutes, split into hours and minutes: a gap of 9,000,000 ms gives 150
				// minutes, shown as 2小时30分钟. Zero or negative parts are omitted, so a gap under
				// one minute or an end time already passed yields an empty text.
				long diff = (endTime - time) / (1000 * 60);

				int remain_h = (int) (diff / 60);
				int remain_m = (int) (diff % 60);
				String remain_time = "";
				if (remain_h > 0) {
					remain_time += String.valueOf(remain_h) + "小时";
				}
				if (remain_m > 0) {
					remain_time += String.valueOf(remain_m) + "分钟";
				}
				serviceFrozenTip.setText(remain_time);
				break;
			case 10027:
				waitContainer.setVisibility(View.GONE);
				resultContainer.setVisibility(View.VISIBLE);
				String reset = pwdStatus.getPhone();
				int defaultDays = 3;
				if (!TextUtils.isEmpty(reset)) {
					try {
						// Whole days left plus one, capped at 3: a gap of 129,600,000 ms (1.5
						// days) gives 1 + 1 = 2. An empty or unparsable value keeps the default of
						// 3.
						defaultDays = (int) ((Long.parseLong(reset)
								- DeviceInfo.getTimeDistance()) / (24 * 60 * 60 * 1000L) + 1);
						if (defaultDays > 3) {
							defaultDays = 3;
						}
					} catch (Exception e) {
					}
				}
				inappealTip.setText(getString(R.string.inappeal_tip,
						defaultDays));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			startActivity(new Intent(context, QpVerifyCodeActivity.class));
			finish();
			break;
		case R.id.btn_release:
			// Request code 100 is the one matched in onActivityResult.
			startActivityForResult(new Intent(this,
					QpReliveLockedPwdAuthPasswordActivity.class),
					100);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackClick(View v) {
		// 状态为 10027 或 10026 时回到钱包设置页面
		PwdState pwdStatus = PayPwdManager.getInstance().getPwdStatus();
		if (pwdStatus != null) {
			// In these two states back jumps to QpSettingActivity, clearing screens above it,
			// instead of the default back action.
			if (pwdStatus.getErrorCode() == 10027
					|| pwdStatus.getErrorCode() == 10026) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(this, QpSettingActivity.class);
				startActivity(intent);
				return;
			}
		}
		super.onBackClick(v);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onBackClick(null);
	}

	/**
	 * Not cancelable, so only the confirm button dismisses it, and that also ends the activity.
	 */
	public final void showMessage(String msg, String title) {
		YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
		builder.setMessage(msg)
				.setTitle(title)
				.setCancelable(false)
				.setPositiveButton(R.string.qp_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
								finish();
							}
						}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A successful unlock hides both panels and runs the whole check again, which may show the
		// network dialog or query the status anew.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			waitContainer.setVisibility(View.GONE);
			resultContainer.setVisibility(View.GONE);
			startFindPwd();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
