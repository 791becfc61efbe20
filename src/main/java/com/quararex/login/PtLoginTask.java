package com.quararex.login;

import android.content.Context;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.LoginCallback;

/**
 * Runs a passport login in the background and hands its session to the callback.
 */
public final class PtLoginTask extends BaseTask {
	private final Context context;
	private final LoginCallback callback;
	private final PtLoginService service;

	public PtLoginTask(Context context, LoginCallback callback, boolean needUI, boolean autoLogin,
			PtLoginService service) {
		this.context = context;
		this.callback = callback;
		this.service = service;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		if (!ThrottleGate.shouldRun()) {
			return new ApiResult(-10801019);
		}
		ApiResult result = service.login();
		ThrottleGate.reset();
		return result;
	}

	@Override
	protected final void onPostExecute(Object obj) {
		ApiResult result = (ApiResult) obj;
		String msg = StringUtils.isBlank(result.message) ? LoginManager.getErrorMessage(result.code)
				: result.message;
		callback.onLoginResult(result.code, msg, result.code == 0 ? result.sessionId : null);
		ReportLauncher.startReportForced(context, new ReportRecord(context, LoginState.errorCode,
				"0", LoginState.startTime.getTime(), result.code,
				System.currentTimeMillis() - LoginState.startTime.getTime()));
	}
}
