package com.quararex.login;

import android.content.Context;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.MobileLoginCallback;

import java.util.Timer;

/**
 * 下行短信登录: asks the server to send a validate code to the number the user typed. The caller
 * gets -10801102 with the session uuid and then logs in with the code (LoginManager.verifyCode);
 * meanwhile the inbox is watched for the code's arrival.
 */
public final class CustomMobileLoginTask extends BaseTask {
	final Context context;
	final String mobileNum;
	final long startTime;
	final String errorDetail = "code=";
	String token;
	private final MobileLoginCallback listener;
	private Timer timer;

	public CustomMobileLoginTask(MobileLoginCallback listener, Context context, String mobileNum,
			boolean needUI, String attributes) {
		this.listener = listener;
		this.context = context;
		this.mobileNum = mobileNum;
		this.startTime = System.currentTimeMillis();
	}

	static void finish(CustomMobileLoginTask task, boolean keepPolling) {
		if (!keepPolling && task.timer != null) {
			task.timer.cancel();
			task.timer = null;
		}
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		if (!ThrottleGate.shouldRun()) {
			return Integer.valueOf(-10801019);
		}
		if (StringUtils.isBlank(mobileNum)) {
			return Integer.valueOf(-10801101);
		}
		if (mobileNum.indexOf('+') >= 0) {
			return Integer.valueOf(-10801207);
		}
		if (mobileNum.startsWith("0")) {
			return Integer.valueOf(-10801204);
		}
		if (mobileNum.length() != 11) {
			return Integer.valueOf(-10801205);
		}
		if (!NetworkChecker.isNetworkAvailable(context)) {
			return Integer.valueOf(NetworkClient.getErrorCode(context));
		}
		LoginResult result = LoginApi.sendValidateCode(context, mobileNum);
		if (result.code != 0) {
			return Integer.valueOf(result.code);
		}
		token = result.message;
		ConfigUtils.putString(context, "last_mobile", mobileNum, true);
		return Integer.valueOf(-10801102);
	}

	@Override
	protected final void onPostExecute(Object obj) {
		int code = ((Integer) obj).intValue();
		if (code != -10801019) {
			ThrottleGate.reset();
		}
		if (code == -10801102) {
			timer = new Timer();
			timer.schedule(new SmsCodePollTask(this), 2000, 2000);
		}
		ReportLauncher.startReportForced(context, new ReportRecord(context, LoginState.errorCode,
				"0", startTime, code, System.currentTimeMillis() - startTime));
		listener.onComplete(code, LoginManager.getErrorMessage(code), token, null);
	}
}
