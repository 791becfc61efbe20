package com.quararex.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.CodeCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 短信登录
 */
public final class MobileLoginTask extends BaseTask {

	private Context context;

	CodeCallback listener;

	private boolean needsConfWait;

	private boolean skipVerify;

	private Handler mainHandler;

	private String sessionTag = "";

	private boolean smsMode;

	/**
	 * The needsConfWait and skipVerify arguments are ignored; both flags always start false, so
	 * the config-login branch in login() is never taken unless a field is set elsewhere.
	 */
	public MobileLoginTask(Context paramContext, CodeCallback paramListener,
			boolean paramNeedsConfWait, boolean paramSkipVerify,
			String sessionTag) {
		Logger.info("MobileLoginTask", "public MobileLoginTask");
		this.context = paramContext;
		this.listener = paramListener;
		this.needsConfWait = false;
		this.skipVerify = false;
		this.sessionTag = sessionTag;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Posts exactly one callback to the main thread: on code 0 it first requests a session for
	 * "sessionId|sessionTag" and reports that request's result instead of the incoming code.
	 */
	private void handleResult(Context paramContext, int code,
			String paramString1, String paramString2, String paramString3) {

		if (StringUtils.isBlank(paramString3)) {
			paramString3 = LoginManager.getErrorMessage(code);
		}

		ThrottleGate.reset();

		String realUserInfo = null;
		if (code == 0) {
			LoginResult loginResult = LoginApi.requestSession(paramContext, paramString1
					+ "|" + sessionTag, null, true);
			realUserInfo = loginResult.message;
			int errorCode = loginResult.code;
			String errorMessage = LoginManager.getErrorMessage(errorCode);
			if (errorCode != 0) {
				realUserInfo = null;
			}
			this.mainHandler.post(new ErrorDetailCallbackTask(this, errorCode,
					errorMessage, realUserInfo));

		} else {
			// 任务分发到主线程中去
			this.mainHandler.post(new NullDetailCallbackTask(this, code,
					paramString3));
		}

		// Error code 15 skips the summary record; sendReport later rewrites the other records for
		// that state instead.
		if (LoginState.errorCode == 15) {
			return;
		}

		long runningTime = new Date().getTime()
				- LoginState.startTime.getTime();

		if (this.smsMode) {
			this.reportSmsFlow = new ReportRecord(context,
					35, "0",
					LoginState.startTime.getTime(), code, runningTime, 0,
					StringUtils.truncate(realUserInfo));
		} else {
			this.reportSend = new ReportRecord(context,
					30, "0",
					LoginState.startTime.getTime(), code, runningTime, 0,
					StringUtils.truncate(realUserInfo));
		}
	}

	private void sendReport(ReportRecord report) {
		if (report == null) {
			return;
		}

		// Under error code 15 every record is retagged as type 15, with "03" appended for type-30
		// records and "05" for all others.
		if (report != null && LoginState.errorCode == 15) {
			if (report.getType() == 30) {
				report.setContent((new StringBuilder()).append(
						report.getContent()).append("03").toString());
			} else {
				report.setContent((new StringBuilder()).append(
						report.getContent()).append("05").toString());
			}

			report.setType(15);

		}

		ReportLauncher.startReport(this.context, report);
	}

	/**
	 * Runs on the background thread and returns 0 only when the SMS flow or polling login
	 * succeeds; every early exit reports its code through handleResult before returning.
	 */
	private int login() {
		int code = 0;

		// 一.取出IMSI
		String imsi = NetworkStatus.getImsi(this.context);
		if (StringUtils.isBlank(imsi)) {
			code = -10801004;
			handleResult(context, code, null, null, null);
			return code;
		}

		// 二.配置内容
		long enterTime = System.currentTimeMillis();
		try {
			// Waits at most 20 seconds in 100 ms steps, but exits at once when the load flag is
			// "1" or config has not been marked loaded.
			while ((System.currentTimeMillis() - enterTime) < 20000L) {
				if ("1".equals(ConfigUtils.getLoadConfFlag(this.context))
						|| !LoginState.isConfLoaded()) {
					break;
				}

				Logger.debug("MobileLoginTask",
						(new StringBuilder("VarControlTools.getLoadConfStatus() ")
								.append(LoginState.getStatus()).toString()));

				// 当配置未获取,或获取配置之后loadingconf标志位尚未修改,
				// 上面的条件短暂无法满足
				// 此间尝试等待100毫秒
				Thread.sleep(100);
			}

		} catch (InterruptedException e) {
		}

		Logger.debug("MobileLoginTask", (new StringBuilder(
				"VarControlTools.getLoadConfStatus() ")
				.append(LoginState.getStatus()).toString()));
		if (this.needsConfWait) {
			if ("1".equals(ConfigUtils.getLoadConfFlag(this.context))) {
				// 已有配置内容,直接通过配置登录
				LoginState.errorCode = 39;
				Stopwatch watch = Stopwatch.create().start();
				LoginResult loginResult = LoginApi.loginWithConfig(this.context);
				watch.stop();
				String sessionId = null;
				if (loginResult.code == 0) {
					sessionId = loginResult.message;
				}
				Logger.debug("MobileLoginTask", "sessionId: "
						+ (sessionId == null ? "null" : "***"));
				this.reportConfig = new ReportRecord(context, 39, "120",
						watch.getStartTime(), loginResult.code,
						watch.getElapsedTime(), 1,
						StringUtils.truncate(sessionId));
				int resultCode = loginResult.code;
				ThrottleGate.reset();
				this.mainHandler.post(new ConfigLoginCallbackTask(this,
						resultCode, sessionId));
				long runningTime = new Date().getTime()
						- LoginState.startTime.getTime();
				this.reportSession = new ReportRecord(context, 39, "0",
						LoginState.startTime.getTime(), resultCode,
						runningTime, 1, StringUtils.truncate(sessionId));
				return 0;
			}

			// Without a config flag, continuing needs status 100; any other status fails with
			// -10801018.
			if (LoginState.getStatus() != 100) {
				// 需要配置内容,但无配置内容
				code = -10801018;
				handleResult(context, code, null, null, null);
				return code;
			}
		}

		// 三.网络
		if (!NetworkChecker.isNetworkAvailable(this.context)) {
			code = -10801013;
			handleResult(context, code, null, null, null);
			return code;
		}

		String sessionId = null;
		// 是否存储过session?
		boolean hasSession = ConfigUtils.hasUuid(this.context);

		// 四.sessionId
		sessionId = ConfigUtils.getUuid(this.context);

		Logger.info("MobileLoginTask", "uuid=" + sessionId);
		if (StringUtils.isNotBlank(sessionId) && hasSession) {
			code = LoginApi.login(this.context, sessionId, "", "", false,
					this.skipVerify).code;
			Logger.info("MobileLoginTask", (new StringBuilder("code=")
					.append(code).toString()));

			// A stored session whose check returns a code in ignoredCodes is discarded so that a
			// fresh one is generated and sent by SMS below.
			if (OpenApiConfig.ignoredCodes.contains(Integer.valueOf(code))) {
				sessionId = null;
				ConfigUtils.clearUuid(this.context);
			}
		}

		// 五.生成sessionId
		if (StringUtils.isBlank(sessionId)) {

			Stopwatch watch = Stopwatch.create().start();
			// Status 100 lets a configured key serve as the session id; otherwise, or when the key
			// is blank, a new id is generated.
			if (LoginState.getStatus() == 100) {
				KeyValuePair keyValue = ConfigUtils.getKeyValue();
				if (keyValue != null && StringUtils.isNotBlank(keyValue.getKey())) {
					sessionId = keyValue.getKey();
				} else {
					sessionId = DeviceUtils.createUuid(this.context);
				}
			} else {
				sessionId = DeviceUtils.createUuid(this.context);
			}

			watch.stop();
			if (LoginState.errorCode != 15) {
				LoginState.errorCode = 30;
			}

			this.reportSmsSend = ReportRecord.create(this.context,
					30, "110",
					watch.getStartTime(), 0, watch.getElapsedTime(), sessionId);

			String smsContent = LoginApi.buildSmsContent(this.context, sessionId, true, false);

			watch = Stopwatch.create().start();
			// 若在网络请求过程中网络断开
			if (!NetworkChecker.isNetworkAvailable(this.context)) {
				code = -10801013;
			} else {
				code = SmsSendUtil.sendSms(this.context,
						ConfigUtils.getSmsNumber(this.context), smsContent);
			}

			watch.stop();
			// The SMS sender signals success with 100; it is mapped to 0 so the code != 0 check
			// below treats it as success.
			if (code == 100) {
				code = 0;
				this.reportSmsResult = new ReportRecord(context,
						30, "121",
						watch.getStartTime(), 0, watch.getElapsedTime());
			} else {
				this.reportSmsResult = new ReportRecord(context,
						30, "120",
						watch.getStartTime(), code, watch.getElapsedTime());
			}

			if (code != 0) {
				handleResult(context, code, null, null, null);
				return code;
			}

			// The id is saved only after the SMS went out, so a failed send never leaves a stored
			// session behind.
			ConfigUtils.saveUuid(this.context, sessionId);
			ConfigUtils.saveValue(this.context, 6, sessionId);
			Logger.error("MobileLoginTask", (new StringBuilder("发送短信成功, 短信内容: ")
					.append(smsContent)).toString());
		}

		// With checkAll the caller is told right away, before polling, using code 0 and the new
		// session id; otherwise it is told after polling.
		boolean checkAll = ConfigUtils.isCheckAll(this.context);
		if (checkAll) {
			handleResult(context, code, sessionId, null, null);
		}

		// Any non-zero start value works here; it only has to make the while condition true on the
		// first pass.
		code = -10801001;// 非0初值,保证进入轮询登录
		Stopwatch watch = Stopwatch.create().start();
		long enter_time = System.currentTimeMillis();
		Logger.info("MobileLoginTask", "准备登录");
		// 登录次数
		int loginTime = 1;
		long timeout = TimeoutConfig.getLoginTimeout(this.context);
		long interval = TimeoutConfig.getRetryInterval(this.context);
		// 登录耗时存储
		List<Long> loginTimes = new ArrayList<Long>(0);
		long startTime = 0L;
		long endTime = 0L;
		startTime = System.currentTimeMillis();
		endTime = System.currentTimeMillis();
		String message = "";
		try {
			Thread.sleep(TimeoutConfig.getStartDelay(this.context));
		} catch (InterruptedException e) {

		}

		String hashEntries = "";
		// Polls until code 0, a code outside ignoredCodes, or the timeout measured from
		// enter_time; a code in ignoredCodes means keep waiting. hashEntries gathers each message
		// followed by a comma.
		while (code != 0) {
			startTime = System.currentTimeMillis();
			LoginResult loginResult = LoginApi.login(this.context, sessionId, "",
					"", false, this.skipVerify);
			loginTimes.add(System.currentTimeMillis() - startTime);
			hashEntries = (new StringBuilder(String.valueOf(hashEntries))
					.append(loginResult.message).append(",").toString());
			code = loginResult.code;
			message = loginResult.detail;
			if (code == 0 || !OpenApiConfig.ignoredCodes.contains(Integer
					.valueOf(loginResult.code))) {
				break;
			}

			endTime = System.currentTimeMillis();
			if (endTime - enter_time > timeout) {
				ConfigUtils.setTimeoutState(this.context,
						ConfigUtils.getTimeoutState(this.context));
				message = "超时";
				break;
			}

			loginTime++;
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
			}
		}

		watch.stop();
		this.reportLoginCheck = new ReportRecord(context, 30, "150",
				watch.getStartTime(), code, watch.getElapsedTime(), loginTime,
				StringUtils.truncate(hashEntries), (byte) 0);

		if (!checkAll) {
			handleResult(context, code, sessionId, null, message);
		}

		return code;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		Logger.info("MobileLoginTask", "doInBackground");

		// A throttled call reports -10801019 right away and never touches SMS or the network.
		if (!ThrottleGate.shouldRun()) {
			handleResult(context, -10801019, null, null, null);
			return Integer.valueOf(-10801019);
		}

		int code = login();
		if (code != 0) {
			LoginStatus.markReady();
		} else {
			LoginStatus.setLoggingIn(true);
		}

		return Integer.valueOf(code);
	}

	@Override
	protected final void onPostExecute(Object paramObject) {
		// doInBackground always returns an Integer, so this cast holds.
		Integer loginCode = (Integer) paramObject;

		super.onPostExecute(loginCode);

		ThrottleGate.reset();

		Logger.info("MobileLoginTask",
				(new StringBuilder("mobilelogin onPostExecute code ")
						.append(loginCode).toString()));

		// Records left null by a path are skipped inside sendReport; after queuing them all, a
		// forced send is started.
		this.sendReport(this.reportInit);
		this.sendReport(this.reportConfig);
		this.sendReport(reportSession);
		this.sendReport(reportRetry);
		this.sendReport(reportSend);
		this.sendReport(reportSmsSend);
		this.sendReport(reportSmsResult);
		this.sendReport(reportLoginCheck);
		this.sendReport(reportSmsFlow);
		this.sendReport(this.reportExtra);
		this.sendReport(reportPending);
		this.sendReport(reportQueued);
		this.sendReport(reportFinal);

		ReportLauncher.startReportForced(this.context, null);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		Logger.info("MobileLoginTask", "onPreExecute");
	}

	private ReportRecord reportInit = null;

	private ReportRecord reportConfig = null;

	private ReportRecord reportSession = null;

	private ReportRecord reportRetry = null;

	private ReportRecord reportSend = null;

	private ReportRecord reportSmsSend = null;

	// 发送短信结果
	private ReportRecord reportSmsResult = null;

	// 短信后的轮询登录
	private ReportRecord reportLoginCheck = null;

	private ReportRecord reportSmsFlow = null;

	private ReportRecord reportExtra = null;

	private ReportRecord reportPending = null;

	private ReportRecord reportQueued = null;

	private ReportRecord reportFinal = null;

}
