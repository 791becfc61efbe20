package com.quararex.login;

import android.content.Context;

import com.quararex.login.callback.MobileLoginCallback;

/**
 * 验证码登录: logs in with the session uuid and the code the user typed.
 */
public final class LoginTask extends BaseTask {
	private final Context context;
	private final String validateCode;
	final MobileLoginCallback callback;
	/** The uuid of the validate code session. */
	final String password;
	/** The session on success. */
	String userInfo;

	public LoginTask(Context context, String validateCode, String uuid, MobileLoginCallback callback,
			boolean needUI) {
		this.context = context;
		this.validateCode = validateCode;
		this.password = uuid;
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		if (!ThrottleGate.shouldRun()) {
			LoginState.mainHandler.post(new ErrorNotifyTask(this));
			return Integer.valueOf(-10801019);
		}
		Stopwatch watch = Stopwatch.create().start();
		int code;
		if (StringUtils.isBlank(validateCode) || StringUtils.isBlank(password)) {
			code = StringUtils.isBlank(password) ? -10801023 : -10801102;
		} else {
			LoginResult result = LoginApi.validateCodeLogin(context, password, validateCode);
			code = result.code;
			if (code == 0) {
				userInfo = result.message;
			}
		}
		watch.stop();
		ThrottleGate.reset();
		LoginState.mainHandler.post(new ErrorCodeNotifyTask(this, code));
		ReportLauncher.startReportForced(context, new ReportRecord(context, LoginState.errorCode,
				"120", watch.getStartTime(), code, watch.getElapsedTime()));
		return Integer.valueOf(code);
	}
}
