package com.quararex.login;

import android.content.Context;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.CodeCallback;
import com.quararex.login.callback.DetailedCallback;
import com.quararex.login.callback.LoginCallback;
import com.quararex.login.callback.MobileLoginCallback;

import java.util.Date;

/**
 * Adapts several callback types to one DetailedCallback. It retries mobile login and sends a
 * timing report for each final result.
 */
public final class FastLoginCallBack implements LoginCallback, MobileLoginCallback, DetailedCallback,
		CodeCallback {
	private boolean canRetry = false;
	private int mobileLoginTimes = 0;
	private int maxMobileLoginTimes = 1;
	private DetailedCallback callback;
	private int loginType;
	private Context context;
	private boolean autoLogin;
	private String extParam;

	public FastLoginCallBack(int maxMobileLoginTimes, boolean canRetry,
			final DetailedCallback userCallback, int loginType, Context context, boolean autoLogin, String extParam) {
		this.canRetry = canRetry;
		this.callback = userCallback;
		this.loginType = loginType;
		this.mobileLoginTimes = 0;
		this.context = context;
		this.autoLogin = autoLogin;
		this.extParam = extParam;
	}

	private void doRealCallBack(int errCode, String msg, String sessionId, String userInfo) {
		Logger.info("FastLoginCallBack", " FastLoginCallBack.doRealCallBack(), errCode = " + errCode);
		long endTime = new Date().getTime();
		// The duration is measured from the shared LoginState.startTime.
		ReportRecord record = new ReportRecord(context,
				15,
				"0",
				LoginState.startTime.getTime(), errCode, endTime-LoginState.startTime.getTime(), 0);	
		ReportLauncher.startReport(context, record);
		// A forced report is sent after the record is queued.
		ReportLauncher.startReportForced(context, null);
		if (this.callback != null) {
			this.callback.onResult(errCode, msg, sessionId, userInfo);
		}
	}

	@Override
	public final void onResult(int errCode, String msg, String sessionId) {
		// The three-argument form has no password, so sessionId is passed as userInfo.
		onResult(errCode, msg, null, sessionId);
	}

	@Override
	public final void onLoginResult(int errCode, String msg, String sessionId) {
		onResult(errCode, msg, sessionId);
	}

	@Override
	public final void onComplete(int errCode, String msg, String password, String userInfo) {
		onResult(errCode, msg, password, userInfo);
	}

	@Override
	public final void onResult(int errCode, String msg, String password, String userInfo) {
		Logger.info("FastLoginCallBack", " FastLoginCallBack.doCallBack(), errCode = " + errCode+", nowCallLogin: " + this.loginType);
		// Skips the test report when the code equals the stored LoginState error code.
		if (errCode != LoginState.getErrorCode(this.context)) {
			String step;
			if (this.loginType == 1) {
				step = AutoTestReporter.autoLoginAction + "."
						+ AutoTestReporter.callbackAction;
			} else if (this.loginType == 2) {
				step = AutoTestReporter.mobileLoginAction + "."
						+ AutoTestReporter.callbackAction;
			} else if (this.loginType == 3) {
				step = AutoTestReporter.customMobileLoginAction + "."
						+ AutoTestReporter.callbackAction;
			} else {
				step = "n/a " + AutoTestReporter.callbackAction;
			}

			// 记录来自于哪一种登录的回调
			AutoTestReporter.reportLoginEvent(AutoTestReporter.defaultAction,
					step, false, new String[] { AutoTestReporter.codeKey },
					new Object[] { errCode });
		}
		if (errCode == 0) // 如果登录成功, 直接回调用户的callback
		{
			doRealCallBack(errCode, msg, password, userInfo);
			return;
		} else if (errCode == -10801017) {
			doRealCallBack(errCode, msg, password, userInfo);
			return;
		}
		switch (this.loginType) {
		case 2: // 手机登录失败时重试
			Logger.info("FastLoginCallBack", " doMobileLogin, mobileLoginTimes = "
					+ this.mobileLoginTimes);

			// Mobile login is retried up to maxMobileLoginTimes, which is fixed at 1. Each retry
			// reuses this callback, so its result comes back here.
			if ((this.maxMobileLoginTimes > 0)
					&& (this.maxMobileLoginTimes > this.mobileLoginTimes)) {
				this.mobileLoginTimes += 1;
				Logger.info("FastLoginCallBack", " new MobileLoginTask, mobileLoginTimes = "
								+ this.mobileLoginTimes);
				new MobileLoginTask(this.context, this, false, false,
						this.extParam).execute(new String[0]);
			} else {
				// Once retries run out and canRetry is set, this switches to type 3 and reports
				// -10801101.
				if (this.canRetry == true) {
					this.loginType = 3;
					String tempMsg = LoginManager.getErrorMessage(-10801101);
					doRealCallBack(-10801101, tempMsg, null, null);
					return;
				}
				doRealCallBack(errCode, msg, "", "");
			}
			break;
		case 1: // 直接回调callback
			doRealCallBack(errCode, msg, password, userInfo);
			return;
		case 3: 
			doRealCallBack(errCode, msg, password, userInfo);
			return;
		default:
			// The message comes from -10801027, but the code reported is -10801026.
			String tempMsg = LoginManager.getErrorMessage(-10801027);
			doRealCallBack(-10801026, tempMsg, null, null);
		}
	}

}
