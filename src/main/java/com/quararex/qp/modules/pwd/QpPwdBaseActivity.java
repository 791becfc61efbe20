/*
 * Base class for the password screens: it remembers the activity passed to initTitle and routes
 * the user by the PwdState held in PayPwdManager. showManualVerifyFailed picks card verification,
 * a reset request or the set-password screen. requestResetPwd submits the unfreeze request, and on
 * success it sends a local broadcast and reopens QpFindPwdActivity with the extra that makes it
 * show the reset result.
 */
package com.quararex.qp.modules.pwd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;

import org.json.JSONObject;

/**
 * <p>
 * 支付密码管理基类。定义一些公共方法。
 */
public class QpPwdBaseActivity extends CommonActivity {

	/**
	 * Stays null until initTitle runs; requestResetPwd builds its success intent from it, so
	 * initTitle must be called first.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void initTitle(Activity activity, String title) {
		this.activity = activity;
		super.initTitle(activity, title);
	}

	/**
	 * 根据密码状态进入卡片验证、申请重设或设置密码界面.
	 */
	protected final void showManualVerifyFailed() {
		PwdState info = PayPwdManager.getInstance().getPwdStatus();
		if (info != null) {
			String statusLog = "pwdStatus:isNeedBankCard-->" + info.isPwdSet()
					+ ",isNeedCreaditCard-->" + info.isWalletCreated()
					+ ",isNeedAppeal-->" + info.isTipVisible() + ",code--->"
					+ info.getErrorCode();

			// Either flag leads to card verification. Otherwise a visible tip with code 0 requests
			// a reset, and every other case opens the set-password screen. A null status does
			// nothing.
			if (info.isPwdSet() || info.isWalletCreated()) {
				Intent intent = new Intent(this, QpVerifyCardActivity.class);
				startActivity(intent);
			} else {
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
			}
		}
	}

	private void gotoSetPassword() {
		Intent intent = new Intent();
		intent.putExtra("QP_INTENT_REFERER",
				"com.quararex.qp.modules.home.QpSettingActivity");
		intent.putExtra("title", "修改钱包密码");
		intent.putExtra("isResetPassword", true);
		// NO_HISTORY keeps the set-password screen off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setClass(this, QpSetPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * 申请重设钱包密码，成功后回到找回密码界面.
	 */
	protected final void requestResetPwd() {
		displayWaitDialog(null, false);
		PayPwdManager.getInstance().submitUnfreeze(null,
				new QpRequest.JsonResponseCallback() {

					@Override
					public void doResponse(final JSONObject jsonObj) {
						dismissWaitDialog();
						int resultCode = jsonObj.optInt("status");
						if (resultCode == ResultCodes.codeHttpOk) {
							Intent intent = new Intent(
									"com.quararex.qp.action_query_reset_pwd");
							LocalBroadcastManager.getInstance(QpSdk.getContext())
									.sendBroadcast(intent);
							Intent i = new Intent(activity,
									QpFindPwdActivity.class);
							// CLEAR_TOP removes screens above an existing QpFindPwdActivity, and
							// the extra then takes it into its refresh path in onCreate or
							// onNewIntent.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("extra_query_reset_pwd_ok", true);
							finish();
							startActivity(i);
						} else {
							String msg = jsonObj.optString("msg");
							// On failure the screen stays open, and an empty server message is
							// replaced by a fixed text shown in a toast.
							if (TextUtils.isEmpty(msg)) {
								msg = "申请重设钱包密码失败，请稍候再试";
							}
							Toast.makeText(QpPwdBaseActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

}
