/*
 * Static entry points for the login SDK: SIM-based mobile login, SMS code send and verify, auto
 * login, init and logout, and login result feedback. Each login entry first logs its call through
 * AutoTestReporter, wraps the caller's callback in a logging wrapper, and then checks
 * LoginState.isConfLoading(). When that check is false, it answers at once with -10801099 and its
 * message instead of starting work. Otherwise it records a code in the shared static
 * LoginState.errorCode, usually resets the start time, and hands the work to a task or thread that
 * reports through the wrapped callback. onLoginFeedback later reads that same errorCode and start
 * time, so its report covers the time since the last resetStartTime call.
 */
package com.quararex.login2;

import android.content.Context;

import com.quararex.login.AppInfo;
import com.quararex.login.AutoLoginTask;
import com.quararex.login.AutoTestReporter;
import com.quararex.login.ConfigUtils;
import com.quararex.login.CustomMobileLoginTask;
import com.quararex.login.InitTask;
import com.quararex.login.Logger;
import com.quararex.login.LoggingCallback;
import com.quararex.login.LoggingListener;
import com.quararex.login.LoggingSessionCallback;
import com.quararex.login.LoginFeedbackTask;
import com.quararex.login.LoginState;
import com.quararex.login.LoginTask;
import com.quararex.login.MobileAutoLoginTask;
import com.quararex.login.NetworkStatus;
import com.quararex.login.OpenApiConfig;
import com.quararex.login.ReportLauncher;
import com.quararex.login.ReportRecord;
import com.quararex.login.StringUtils;
import com.quararex.login.callback.DetailedCallback;
import com.quararex.login.callback.LoginCallback;
import com.quararex.login.callback.MobileLoginCallback;

import java.util.Date;

public final class LoginManager {

	/**
	 * 获取错误码相应的message
	 */
	public static String getErrorMessage(int errCode) {
		// An unknown code gives an empty string rather than null, so callers can pass the result
		// straight into callbacks.
		return (OpenApiConfig.messages
				.containsKey(errCode)) ? (String) OpenApiConfig.messages
				.get(errCode) : "";
	}

	
	/**
	 * Runs the same init sequence as logout and also stores the chosen card. Only 0 or 1 is saved
	 * under key_selected_card, so 1 is stored as "1". Any other value keeps the earlier choice but
	 * still reruns init.
	 */
	public static void selectCard(Context context, int cardCode) {
		LoginState.markConfLoaded();
		LoginState.resetStartTime();
		AppInfo.refresh(context);
		if (cardCode >= 0 && cardCode <= 1) {
			ConfigUtils.putString(context, "key_selected_card",
					cardCode + "", true);
		}
		InitTask task = new InitTask(context);
		task.execute();
		// A record with code 10 is sent at once through startReportForced, right after InitTask is
		// started.
		ReportRecord reportRecord = new ReportRecord(context, 10, "0", 0, 0, 0, 1);
		ReportLauncher.startReportForced(context, reportRecord);
	}

	/**
	 * 检查用户是否已经登录，请在登录引导页之前检查 返回true则显示登录引导页 返回false直接进应用首页
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isLoggedIn(Context context) {
		// Returns true only when there is no cached login, the stored name or token is blank, and
		// the login key is also blank. A cached login, or a stored name and token, gives false.
		// Per the doc comment, true means the login guide page should be shown.
		try {
			if (LoginState.hasCachedLogin(context)) {
				return false;
			}
			if (StringUtils.isBlank(ConfigUtils.getLoginName(context))
					|| StringUtils.isBlank(ConfigUtils.getLoginToken(context))) {
				return StringUtils.isBlank(ConfigUtils.getLoginKey(context));
			}
		} catch (Exception e) {
			// Any exception from the stored-config reads falls back to whether
			// ConfigUtils.defaultValue is blank.
			return StringUtils.isBlank(ConfigUtils.defaultValue);
		}
		return false;
	}

	/**
	 * 退出登录。
	 * 
	 * @param context
	 *            当前activity的context
	 */
	public static void logout(Context context) {
		// Nothing here clears the stored name or token; clearAccountData does that.
		LoginState.markConfLoaded();
		LoginState.resetStartTime();
		AppInfo.refresh(context);
		new InitTask(context).execute();
	}

	/**
	 * 清除登录信息。在想清除某个用户的登录信息时使用。例如退出登录的时候
	 * 
	 * @param context
	 */
	public static void clearAccountData(Context context) {
		// The login key read by isLoggedIn is not cleared here. After this call, isLoggedIn still
		// returns false while that key is set, unless a cached login makes it return false
		// earlier.
		ConfigUtils.clearLoginName(context);
		ConfigUtils.clearLoginToken(context);
		ConfigUtils.clearSessionData(context);
	}

	/**
	 * 通过SIM卡进行手机登录，无SIM卡时通过回调返回错误码
	 */
	public static void loginWithMobile(DetailedCallback listener,
			boolean needUI, int tryTimes, boolean tryCustomMobileLogin,
			boolean showCountryList, Context context, String attributes) {
		AutoTestReporter.reportLoginEvent(AutoTestReporter.fastLoginAction, AutoTestReporter.initAction, false,
				new String[] { "callBack", "needUI", "tryMobileLoginTimes", "tryCustomMobileLogin",
						"showCountryList", "ctx", "attributes" },
				new Object[] { listener, false, 1, false, false, context, null });

		// A null listener turns the whole call into a no-op, because results only travel through
		// it.
		if (listener != null) {
			LoggingListener autoFastLoginListener = new LoggingListener(listener);
			// When configuration is not loading, the caller gets -10801099 synchronously on the
			// calling thread.
			if (!LoginState.isConfLoading()) {
				autoFastLoginListener.onResult(
						-10801099,
						LoginManager.getErrorMessage(-10801099),
						null, null);
			} else {
				// 获取SIM卡的IMSI
				String imsi = NetworkStatus.getImsi(context);
				// No IMSI means no SIM to log in with. Roaming picks -10801309, otherwise
				// -10801303, and both are delivered on the calling thread.
				if (StringUtils.isBlank(imsi)) {
					if (NetworkStatus.isRoaming(context)) {
						autoFastLoginListener.onResult(
								-10801309,
								LoginManager
										.getErrorMessage(-10801309),
								null, null);
					} else {
						autoFastLoginListener.onResult(
								-10801303,
								LoginManager
										.getErrorMessage(-10801303),
								null, null);
					}
				} else {
					// Code 15 is set unconditionally here. The other login paths leave 15 in
					// place, so a later code send or verify still reports under 15.
					LoginState.resetStartTime();
					LoginState.errorCode = 15;
					// MobileAutoLoginTask runs on a new thread, not on the caller's thread.
					new Thread(new MobileAutoLoginTask(context, false,
							autoFastLoginListener, false, false,
							null)).start();
				}
			}
		}
	}

	/**
	 * @param listener
	 * @param needUI
	 * @param context
	 * @param attributes
	 */
	public static void sendValidateCode(MobileLoginCallback listener,
			String mobileNumber, boolean needUI, Context context,
			String attributes) {
		 AutoTestReporter.reportLoginEvent(AutoTestReporter.customMobileLoginAction, AutoTestReporter.initAction, false,
				 new String[] { "callBack", "mobileNum", "needUI", "ctx", "attributes" },
				 new Object[] { listener, mobileNumber, false, context, null });

		if (listener != null) {
			MobileLoginCallback customMobileListener = new LoggingCallback(listener);
			if (!LoginState.isConfLoading()) {
				customMobileListener.onComplete(-10801099, LoginManager.getErrorMessage(-10801099), null, null);
			} else {
				// The code becomes 60 and the timer restarts, unless a SIM login already set 15;
				// in that case both the code and the start time are kept.
				if (LoginState.errorCode != 15) {
					LoginState.errorCode = 60;
					LoginState.resetStartTime();
				}
				// 每次手机登录时先清空
				ConfigUtils.clearLastMobile(context);
				// The task is started with execute(), unlike the Thread-based SIM and auto login
				// paths.
				new CustomMobileLoginTask(customMobileListener, context,
						mobileNumber, false, null).execute();
			}
		}
	}

	/**
	 * @param listener
	 * @param attributes
	 * @param context
	 */
	public static void login(LoginCallback listener, boolean needUI,
			Context context, String attributes) {
		 AutoTestReporter.reportLoginEvent(AutoTestReporter.mobileAutoLoginAction, AutoTestReporter.initAction, false,
				 new String[] { "callBack", "needUI", "ctx", "attributes" },
				 new Object[] { listener, false, context, null });
		if (listener != null) {
			LoginCallback autoLoginListener = new LoggingSessionCallback(listener);
			if (!LoginState.isConfLoading()) {
				autoLoginListener.onLoginResult(
						-10801099,
						LoginManager
								.getErrorMessage(-10801099),
						null);
			} else {
				// The code becomes 40 unless 15 is already set, and only then is the start time
				// reset.
				if (LoginState.errorCode != 15) {
					LoginState.errorCode = 40;
					LoginState.resetStartTime();
				}
				// AutoLoginTask runs on a new thread, not on the caller's thread.
				new Thread(new AutoLoginTask(context, false,
						autoLoginListener, false, null, true)).start();
			}
		}
	}

	/**
	 * 本地验证码登录接口
	 * 
	 * @param listener
	 *            ，本地登录结果回调接口
	 * @param uuid
	 *            ，session标识
	 * @param validateCode
	 *            ，验证码
	 * @param context
	 *            ，当前activity的context
	 * @param needUI
	 */
	public static void verifyCode(MobileLoginCallback listener, String uuid,
			String validateCode, Context context, boolean needUI) {
		AutoTestReporter.reportLoginEvent(AutoTestReporter.validateCodeLoginAction, AutoTestReporter.initAction, false,
				new String[] { "callBack", "ctx", "uuid", "validateCode", "needUI" },
				new Object[] { listener, context, uuid, validateCode, false });
		if (listener != null) {
			MobileLoginCallback loginValidateCodeListener = new LoggingCallback(listener);
			if (!LoginState.isConfLoading()) {
				loginValidateCodeListener.onComplete(
						-10801099,
						LoginManager
								.getErrorMessage(-10801099),
						null, null);
			} else {
				// Unlike sendValidateCode, this path does not reset the start time, so the
				// feedback delta still counts from the code-send step.
				if (LoginState.errorCode != 15) {
					LoginState.errorCode = 60;
				}
				// LoginTask gets the entered code and the uuid session id, and reports through the
				// logging wrapper.
				new LoginTask(context, validateCode, uuid,
						loginValidateCodeListener, false).execute();
			}
		}
	}

	// loginFeedback方法是客户端登录结果反馈给sdk的上报接口
	public static void onLoginFeedback(Context context, boolean result,
			int msg_code, String msg) {
		// Feedback is handled only while LoginState.isConfLoading() is true; otherwise the call is
		// dropped without any log.
		if (LoginState.isConfLoading()) {
			Logger.info("OpenAPI", "loginFeedBack " + result + " " + msg_code
					+ " " + msg);
			AutoTestReporter.reportLoginEvent(
					AutoTestReporter.defaultAction, 
					AutoTestReporter.loginFeedBackAction, false, 
					new String[] { "ctx", AutoTestReporter.resultParam,
							AutoTestReporter.msgCodeParam, AutoTestReporter.msgParam }, 
					new Object[] { context, result, msg_code, msg });
			// Codes 90, 80, 70 and 10 stop here after logging, so no report or feedback task is
			// sent for them.
			switch (LoginState.errorCode) {
			case 90:
			case 80:
			case 70:
			case 10:
				return;
			}
			Date endTime = new Date();
			// Elapsed milliseconds since the last resetStartTime. For example, a start at 1,000 ms
			// and feedback at 4,500 ms gives a delta of 3,500.
			long delta = endTime.getTime() - LoginState.startTime.getTime();
			ReportRecord reportRecord = new ReportRecord(context,
					LoginState.errorCode, "199", LoginState.startTime.getTime(), 
					msg_code, delta, msg);
			// The report goes out first, then LoginFeedbackTask sends the result together with the
			// same errorCode.
			ReportLauncher.startReportForced(context, reportRecord);
			LoginFeedbackTask task = new LoginFeedbackTask(context, result,
					msg_code, msg, LoginState.errorCode);
			task.execute();
		}
	}
}
