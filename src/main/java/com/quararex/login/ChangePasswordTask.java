package com.quararex.login;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.ErrorCallback;

import org.json.JSONObject;

public final class ChangePasswordTask extends BaseTask {
	private String resultMessage;
	private String newPassword;
	private String token;
	private ErrorCallback callback;
	private final String successMessage;
	private Context context;
	private long startTime;
	private ReportRecord statRecord;
	private String sessionId;
	private ReportRecord reportRecord;

	public ChangePasswordTask(ErrorCallback callback, String sessionId, String newPassword, Context ctx) {
		resultMessage = "";
		successMessage = "恭喜您，密码修改成功，请牢记！";
		startTime = 0L;
		statRecord = null;
		reportRecord = null;
		token = null;
		this.callback = callback;
		this.sessionId = sessionId;
		this.newPassword = newPassword;
		context = ctx;
		startTime = System.currentTimeMillis();
	}

	private int changePassword() {
		String data = null;
		int result = 0;
		try {
			String apiPath = OpenApiConfig.rootPath + "/password/changePassword.shtm";
			String postBody = "pubKeyVersion=" + RsaCrypto.getVersion();
			String postBody_1 = postBody + "&password=" + RsaCrypto.encrypt(newPassword);
			Context ctx = context;
			String shamSndaId = Crypto.encrypt(ConfigUtils.getString(ctx, "SndaID"), null, ctx);
			if (TextUtils.isEmpty(shamSndaId) == false) {
				postBody_1 = postBody_1 + "&sndaId=" + shamSndaId;
			}
			String postBody_2 = postBody_1 + "&sessionId=" + sessionId;
			String postBody_3 = postBody_2 + "&extParamIn=";
			HttpResult reply = NetworkClient.post(context, OpenApiConfig.hosts[OpenApiConfig.envBase], apiPath, postBody_3,
					HttpRequester.encoding);
			// On a transport failure the HTTP code itself becomes the result, and the body is kept
			// for the report.
			if (reply.isSuccess() == false) {
				setResponseBody(reply.getBody());
				resultMessage = LoginManager.getErrorMessage(reply.getCode());
				result = reply.getCode();
				return result;
			}
			data = reply.getBody();
			JSONObject json = new JSONObject(data);
			result = json.getInt("resultCode");
			resultMessage = json.optString("resultMsg");
			token = json.optString("token");
			return result;
		} catch (Exception e) {
			Logger.error("ChangePwdTask", "调用接口进行修改密码出错: ", e);
			setResponseBody(data);
			// Parse or request exceptions map to a network error code taken from the current
			// connectivity.
			return NetworkClient.getErrorCode(context);
		}
	}

	/**
	 * Checks run in this order: throttle, network, then password length from 6 to 30, then letters
	 * and digits only. The first failure returns its code without any request.
	 */
	protected final Object doInBackground(Object[] paramArrayOfParams) {
		if (!ThrottleGate.shouldRun())
			return -10801019;
		
		// No network type means offline; a disabled network and a missing connection get different
		// codes.
		if (StringUtils.isBlank(NetworkStatus.getNetworkType(context))) {
			if (NetworkStatus.isNetworkDisabled(context)) {
				return -10801309;
			}
			return -10801303;
		}
		
		if ((newPassword == null) || (newPassword.length() < 6))
			return -10801201;
		
		if (newPassword.length() > 30)
			return -10801202;
		
		if (!newPassword.matches("[A-Za-z0-9]*"))
			return -10801203;
		
		Stopwatch stopWatch = Stopwatch.create().start();
		int errCode = changePassword();
		stopWatch.stop();
		reportRecord = new ReportRecord(context, 73, "120",
				stopWatch.getStartTime(), errCode, stopWatch.getElapsedTime(), getResponseBody());
		return Integer.valueOf(errCode);

	}

	protected final void onPostExecute(Object obj) {
		Integer result = (Integer) obj;
		super.onPostExecute(result);
		// The throttle is released before the callbacks, so a callback may start the next task.
		ThrottleGate.reset();
		Logger.info("ChangePwdTask", "errCode: " + result);

		long timeInterval = System.currentTimeMillis() - startTime;
		statRecord = new ReportRecord(context, 73, "0",
				startTime, result.intValue(), timeInterval);
		if (statRecord != null) {
			ReportLauncher.startReport(context, statRecord);
		}
		if (reportRecord != null) {
			ReportLauncher.startReport(context, reportRecord);
		}
		ReportLauncher.startReportForced(context, null);
		// On success the fixed success text replaces the server message; on failure a known error
		// text replaces it only when that text is not blank.
		if (result.intValue() == 0) {
			resultMessage = successMessage;
		} else {
			String str = LoginManager.getErrorMessage(result.intValue());
			if (StringUtils.isNotBlank(str))
				resultMessage = str;
		}
		callback.onError(result, resultMessage);
		// Feedback uses the token from the response, which can be empty or null when the request
		// did not succeed.
		LoginManager.onLoginFeedback(context,
				result.intValue() == 0,	result.intValue(), token);
	}
}
