package com.quararex.login;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.LoginCallback;

import java.util.Date;

public final class LoginTask2 extends
		AsyncTask {
	private LoginCallback callback;
	private String account;
	private ReportRecord loginReport;
	private ReportRecord pendingReport;
	private Context context;
	private String sessionToken;

	public LoginTask2(Context ctx, LoginCallback onLoginSuccess, String account) {
		loginReport = null;
		pendingReport = null;
		context = ctx;
		callback = onLoginSuccess;
		this.account = account;
	}

	/**
	 * Returns a negative code when the throttle refuses or no saved login exists; otherwise it
	 * returns the code from the login call.
	 */
	protected final Object doInBackground(Object[] args) {
		if (!ThrottleGate.shouldRun())
			return Integer.valueOf(-10801019);

		KeyValueRecord userInfo = ConfigUtils.getLoginRecord(context);
		if (userInfo == null)
			return Integer.valueOf(-10801005);

		// The auto-login flag is cleared before the network call, so it stays off even if the call
		// fails.
		ConfigUtils.setAutoLoginFlag(context, false);
		Stopwatch stopWatch = Stopwatch.create().start();
		LoginResult resp = LoginApi.login(context, userInfo.getKey(),
				userInfo.getValue());
		stopWatch.stop();
		// A token is kept only on success, so the pending report carries -1 when there is no
		// token.
		if (resp.code == 0) {
			sessionToken = resp.message;
		}
		pendingReport = new ReportRecord(context, LoginState.errorCode,
				"120", stopWatch.getStartTime(), StringUtils.isEmpty(sessionToken) ? -1 : 0,
				stopWatch.getElapsedTime(), 1, sessionToken);
		return Integer.valueOf(resp.code);
	}

	protected final void onPostExecute(Object obj_1) {
		Integer result = (Integer) obj_1;
		super.onPostExecute(result);
		// The throttle is released here, after the run finished in the background.
		ThrottleGate.reset();
		if (result.intValue() == 0) {
			callback.onLoginResult(result, LoginManager
					.getErrorMessage(result.intValue()), sessionToken);
		} else {
			callback.onLoginResult(result, LoginManager.getErrorMessage(result
					.intValue()), null);
		}
		// Status 15 skips the overall login report; the timing report and the forced flush still
		// run.
		if (LoginState.errorCode != 15) {
			long timeInterval = (new Date()).getTime()
					- LoginState.startTime.getTime();
			loginReport = new ReportRecord(context, LoginState.errorCode,
					"0", LoginState.startTime.getTime(), result.intValue(),
					timeInterval, 0, sessionToken);
		}
		if (loginReport != null) {
			ReportLauncher.startReport(context, loginReport);
		}
		if (pendingReport != null)
			ReportLauncher.startReport(context, pendingReport);
		ReportLauncher.startReportForced(context, null);

	}

	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
