/*
 * Drives phone-number registration against a login service and reports each outcome to a
 * RegisterListener as an integer event. The automatic path, registerNow, either revalidates a
 * stored session id or runs a mobile fast login whose callback stores a new session id. Both
 * routes end in ApiRequests.validateImei, and its LoginCallback saves the account on success. The
 * SMS path has two steps. First, requestDownlinkSms asks for a code and registers an SMS content
 * observer; the downlink callback stores a uuid and the observer stores the received code. Then
 * registerBySms sends both to LoginManager.verifyCode before the same validation. State is shared
 * through default SharedPreferences keys and a static observer reference and HandlerThread used by
 * all instances, and most callbacks do their work on a fresh thread.
 */
package com.quararex.youni.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.login.ConfigUtils;
import com.quararex.login.AppInfo;
import com.quararex.login2.LoginManager;
import com.quararex.login.callback.DetailedCallback;
import com.quararex.login.callback.MobileLoginCallback;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.sdw.woa.secret.LicenseKeyLoader;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.main.ConversationRefresher;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.RawResultResponse;
import com.quararex.youni.net.SessionRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.update.UpdateManager2;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance sets up the shared login library in its constructor (license product id, SIM
 * choice, mode), so creating another instance repeats that setup; per-instance state is only the
 * listener, the context and its own SMS observer.
 */
public final class Woa2Registration implements LoginActions {

	/**
	 * Receives integer events: 0 after an account is saved, 1 for most failures, 2 on a request
	 * error, 4 when an SMS code is captured, 5 for result code -10256314, and 6 when a downlink
	 * SMS was sent.
	 */
	private RegisterListener callback;
	/**
	 * Application-wide context from AppContext, used for preferences, the content resolver, toasts
	 * and broadcasts.
	 */
	private Context context;

	/**
	 * Observer that requestDownlinkSms last registered on the SMS provider, from any instance;
	 * being static lets a newer instance unregister an older instance's observer first, so at most
	 * one is registered through this field.
	 */
	private static ContentObserver activeSmsObserver = null;
	private final ContentObserver smsObserver;
	private static HandlerThread observerThread = null;

	public Woa2Registration(RegisterListener callback) {
		this.context = AppContext.getInstance();
		this.callback = callback;

		// Locking on the class makes concurrent constructors start only one observer thread.
		synchronized (Woa2Registration.class) {
			if (observerThread == null) {
				observerThread = new HandlerThread("RegistObserver");
				observerThread.start();
			}
		}
		// The observer's Handler runs on a shared HandlerThread, so onChange never runs on the main
		// thread; the thread is started once and reused by every instance.
		smsObserver = new ContentObserver(new Handler(observerThread.getLooper())) {
			// Column positions here match addressIndex and bodyIndex below.
			private final String[] SMS_PROJECTION = new String[] { "_id",
					"address", "body" };
			private final int addressIndex = 1;
			private final int bodyIndex = 2;

			@Override
			public final void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Cursor cursor = null;
				try {
					// only the newest message is checked for a validation code
					cursor = context.getContentResolver().query(
							Uri.parse("content://sms/"), SMS_PROJECTION, null,
							null, "date desc LIMIT 1");
					// An empty result leaves the observer registered, so the next change to the
					// SMS provider triggers another check.
					if (cursor.moveToNext()) {
						String sms = cursor.getString(bodyIndex);
						// A null result means the newest message gave no code; the observer then
						// stays registered and waits for the next change.
						String code = PhoneUtils.extractSender(sms);
						if (code != null) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = preferences
									.edit();
							// registerBySms later reads validate_code together with the uuid
							// stored by DownlinkSmsCallback.
							editor.putBoolean("sms_authenticated", true);
							editor.putString("validate_code", code);
							editor.commit();

							EventLogger
									.logDetail(context.getApplicationContext(),
											"registe_information",
											"WOA2RegisteProxy.mRegistObserver",
											"woa2 Sms authenticate successful");
							EventLogger.logSummary(context.getApplicationContext(),
									"registe_information",
									"woa2 Sms authenticate successful");

							Map<String, String> map = new HashMap<String, String>();
							map.put("validatecode", code);
							EventLogger.trackEvent(AppContext.getInstance(), "registration",
									"oa_receivesms", map);
							// Event 4 is delivered on the observer HandlerThread, not on the main
							// thread.
							callback.onRegisterEvent(4);

							// Unregistering after the first captured code makes later messages be
							// ignored, and clearing the static field stops requestDownlinkSms from
							// unregistering it again.
							context.getContentResolver()
									.unregisterContentObserver(this);
							activeSmsObserver = null;
						}
					}
				} catch (Exception e) {
					// A null cursor or a provider error, such as a SecurityException without SMS
					// read permission, ends here and leaves the observer registered.
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};

		// The product id from the license loader is used as both the product id and the app id for
		// the login library.
		LicenseKeyLoader.loadLicense(context);
		String productId = LicenseKeyLoader.productId;
		AppInfo.setProductId(productId);
		AppInfo.setAppId(productId);
		int sim = DualSimManager.getInstance(AppContext.getInstance()).getDefaultSim();
		// A value of -1 from getDefaultSim means no default SIM, so the login library is logged
		// out instead of bound to a card.
		if (sim == -1) {
			LoginManager.logout(context);
		} else {
			LoginManager.selectCard(context, sim);
		}

		ConfigUtils.setMode(context, "1");
	}

	@Override
	public final void registerNow(boolean isManual) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String sessionId = prefs.getString("login_session_id", "");
		long sessionSavedTime = prefs.getLong("login_session_id_saved_time", 0L);
		// LocalCallback increments this on each fast-login success and on result -10801016;
		// nothing in this class lowers it.
		int sessionResendCount = prefs.getInt("longin_session_id_resend_count", 0);
		boolean isSessionNull = TextUtils.isEmpty(sessionId);
		// 30 * 60 * 1000 ms is 30 minutes; a missing saved time defaults to 0, which always counts
		// as timed out.
		boolean isSessionTimeOut = System.currentTimeMillis() - sessionSavedTime > 30 * 60 * 1000;

		EventLogger
				.logDetail(context.getApplicationContext(),
						"registe_information",
						"WOA2RegisteProxy.registeInternal",
						"woa2 [International=false][sendSMSCount="
								+ sessionResendCount + "][isManual="
								+ isManual + "][isSessionNull=" + isSessionNull
								+ "][isTiemOut=" + isSessionTimeOut + "]");
		EventLogger.logSummary(context.getApplicationContext(), "registe_information",
				"woa2 International=false");
		if (sessionResendCount <= 1 && !isManual && !isSessionNull && !isSessionTimeOut) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("is_manualreg", String.valueOf(isManual));
			map.put("is_moreg", "true");
			map.put("oa_sessionid", sessionId);
			EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate",
					map);
			SessionRequest request = new SessionRequest(context, sessionId);
			ApiRequests.validateImei(request, new LoginCallback(isManual),
					null, context);
		} else if (!isManual && sessionResendCount > 1) {
			callback.onRegisterEvent(1);
		} else {
			EventLogger
					.logDetail(context.getApplicationContext(),
							"registe_information",
							"WOA2RegisteProxy.registeInternal",
							"woa2 call fastLogin");
			EventLogger.logSummary(context.getApplicationContext(),
					"registe_information", "woa2 call fastLogin");
			Map<String, String> map = new HashMap<String, String>();
			map.put("is_manualreg", String.valueOf(isManual));
			map.put("is_moreg", "true");
			EventLogger
					.trackEvent(AppContext.getInstance(), "registration", "oa_fastlogin", map);
			// The result arrives in LocalCallback, which on success stores the new session id and
			// continues into validateImei.
			LoginManager.loginWithMobile(new LocalCallback(
					isManual), false, 1, false, false, context, null);
		}
	}

	@Override
	public final void registerBySms(boolean isManual) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String uuid = prefs.getString("uuid", "");
		String validateCode = prefs.getString("validate_code", "");
		EventLogger
				.logDetail(context.getApplicationContext(), "registe_information",
						"WOA2RegisteProxy.registeInternational",
						"woa2 International=true");
		EventLogger.logSummary(context.getApplicationContext(), "registe_information",
				"woa2 International=true");
		Map<String, String> map = new HashMap<String, String>();
		map.put("is_manualreg", String.valueOf(isManual));
		map.put("is_moreg", "false");
		map.put("oa_uuid", uuid);
		map.put("validatecode", validateCode);
		EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_validatecodelogin",
				map);
		// The result arrives in InternationalCallback, which continues into validateImei on
		// success.
		LoginManager.verifyCode(new InternationalCallback(isManual), uuid, validateCode, context, false);
	}

	@Override
	public final void requestDownlinkSms(String countryCode, String phone) {
		EventLogger.logDetail(context.getApplicationContext(), "registe_information",
				"WOA2RegisteProxy.requestDownlinkSMS",
				"woa2 request downlink SMS[" + countryCode + "][" + phone + "]");
		EventLogger.logSummary(context.getApplicationContext(), "registe_information",
				"woa2 request downlink SMS[" + countryCode + "][" + phone + "]");
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", countryCode + "-" + phone);
		EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_requestsms", map);
		LoginManager.sendValidateCode(new DownlinkSmsCallback(),
				(new StringBuilder()).append(countryCode).append("-")
						.append(phone).toString(), false, context, null);
		// The observer is registered right after the send request, without waiting for
		// DownlinkSmsCallback; any observer from an earlier request, on this or another instance,
		// is dropped first.
		if (activeSmsObserver != null) {
			context.getContentResolver()
					.unregisterContentObserver(activeSmsObserver);
		}
		activeSmsObserver = smsObserver;
		context.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
	}

	@Override
	public final boolean isAccountReady() {
		return !LoginManager.isLoggedIn(context);
	}

	@Override
	public final void completeLocalRegister() {
		LoginManager.loginWithMobile(new LocalCallback(false), false, 1, false, false, context, null);
	}

	/**
	 * Handles the fast-login result on a new thread. Looper.prepare is needed there because
	 * Toast.makeText creates a Handler on the calling thread and throws on a thread without a
	 * Looper.
	 */
	private final class LocalCallback implements DetailedCallback {
		boolean isManual;

		public LocalCallback(boolean isManual) {
			this.isManual = isManual;
		}

		@Override
		public final void onResult(final int errorCode, final String message, final String uuid,
				final String sessionId) {
			new Thread("RegisteThread") {
				public final void run() {
					Looper.prepare();
					String status = LoginManager.getErrorMessage(errorCode);
					// Java matches case labels whatever their order, so default handles every code
					// other than 0 and -10801016.
					switch (errorCode) {
					default:
						EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LocalRegCallBack", "woa2 localCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 localCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						if(isManual)
			                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
						Map<String, String> faildMap = new HashMap<String, String>();
						faildMap.put("is_manualreg", String.valueOf(isManual));
						faildMap.put("is_moreg", "true");
						faildMap.put("is_callbacksuccess", "false");
						faildMap.put("oa_sessionid", sessionId);
						faildMap.put("callbackcode", String.valueOf(errorCode));
						faildMap.put("oa_uuid", uuid);
						faildMap.put("oa_status", status);
						faildMap.put("oa_message", message);
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_fastlogin_callback", faildMap);
			            LoginManager.onLoginFeedback(context, false, errorCode, null);
			            callback.onRegisterEvent(1);
			            break;
					case 0:
						// A success without a session id is treated as failure, because
						// validateImei needs the id.
						if (!TextUtils.isEmpty(sessionId)) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("login_session_id", sessionId);
							editor.putLong("login_session_id_saved_time", System.currentTimeMillis());
							// Read-then-increment: after the first successful fast login the count
							// is 1, which still lets registerNow reuse the session; after a second
							// it is 2, and automatic registerNow calls then stop with event 1.
							int sessionResendCount = preferences.getInt("longin_session_id_resend_count", 0);
							editor.putInt("longin_session_id_resend_count", ++sessionResendCount);
							editor.commit();
							EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LocalRegCallBack", "woa2 localCallBack successed[" + sessionResendCount + "]");
							EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 localCallBack successed[" + sessionResendCount + "]");
							Map<String, String> successMap = new HashMap<String, String>();
							successMap.put("is_manualreg", String.valueOf(isManual));
							successMap.put("is_moreg", "true");
							successMap.put("is_callbacksuccess", "true");
							successMap.put("oa_sessionid", sessionId);
							successMap.put("callbackcode", String.valueOf(errorCode));
							successMap.put("oa_uuid", uuid);
							successMap.put("oa_status", status);
							successMap.put("oa_message", message);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_fastlogin_callback", successMap);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate", successMap);
							// Chains straight into session validation; the final outcome comes
							// from LoginCallback.
							SessionRequest request = new SessionRequest(context, sessionId);
							ApiRequests.validateImei(request, new LoginCallback(isManual), null, context);
						} else {
							EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LocalRegCallBack", "woa2 localCallBack failed: sessionID is null");
							EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 localCallBack failed: sessionID is null");
							if(isManual)
				                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
							Map<String, String> failedMap = new HashMap<String, String>();
							failedMap.put("is_manualreg", String.valueOf(isManual));
							failedMap.put("is_moreg", "true");
							failedMap.put("is_callbacksuccess", "false");
							failedMap.put("oa_sessionid", sessionId);
							failedMap.put("callbackcode", String.valueOf(errorCode));
							failedMap.put("oa_uuid", uuid);
							failedMap.put("oa_status", status);
							failedMap.put("oa_message", message);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_fastlogin_callback", failedMap);
				            LoginManager.onLoginFeedback(context, false, errorCode, null);
				            callback.onRegisterEvent(1);
						}
				        break;

					// This result also raises the resend count without storing a session, so two
					// such results push automatic registerNow calls into the event-1 branch.
					case -10801016:
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						int sessionResendCount = prefs.getInt("longin_session_id_resend_count", 0);
						editor.putInt("longin_session_id_resend_count", ++sessionResendCount);
						editor.commit();
						EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LocalRegCallBack", "woa2 localCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 localCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						if(isManual)
			                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
						Map<String, String> failMap = new HashMap<String, String>();
						failMap.put("is_manualreg", String.valueOf(isManual));
						failMap.put("is_moreg", "true");
						failMap.put("is_callbacksuccess", "false");
						failMap.put("oa_sessionid", sessionId);
						failMap.put("callbackcode", String.valueOf(errorCode));
						failMap.put("oa_uuid", uuid);
						failMap.put("oa_status", status);
						failMap.put("oa_message", message);
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_fastlogin_callback", failMap);
			            LoginManager.onLoginFeedback(context, false, errorCode, null);
			            callback.onRegisterEvent(1);
					}
				}
			}.start();
		}
	}

	/**
	 * Handles validateImei responses. One instance is reused across retries, so retryCount builds
	 * up within one validation chain, and each new chain starts at 0.
	 */
	private final class LoginCallback implements HttpCallback<SessionRequest, RawResultResponse> {
		boolean isManual;
		int retryCount;

		public LoginCallback(boolean isManual) {
			this.isManual = isManual;
		}

		@Override
		public final void onResponse(final HttpRequest<SessionRequest> request,
				final HttpResponse<RawResultResponse> response) {
			new Thread("LoginCallBack") {
				public final void run() {
					Looper.prepare();
					RawResultResponse respMessage = response.getMessage();
					// A missing parsed message is reported as failure with event 1, and the stored
					// session id is left in place.
					if (respMessage == null) {
						EventLogger.logDetail(context.getApplicationContext(),
								"registe_information",
								"WOA2RegisteProxy.LoginCallBack",
								"woa2 LoginCallBack respMessage is null");
						EventLogger.logSummary(context.getApplicationContext(),
								"registe_information",
								"woa2 LoginCallBack respMessage is null");
						if(isManual)
			                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
						SessionRequest sessionReq = request.getMessage();
						Map<String, String> map = new HashMap<String, String>();
						map.put("is_callbacksuccess", "false");
						map.put("oa_sessionid", sessionReq.getSessionId());
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate_callback", map);
						callback.onRegisterEvent(1);
					} else {
						String rawResp = respMessage.getRawResponse();
						int code = respMessage.getResultCode();
						SharedPreferences uiPrefs = PreferencesHelper.getUiPreferences(context);
                        // Only the first result code ever seen is kept; the contains check stops
                        // later responses from overwriting it.
                        if (!uiPrefs.contains("weboa_validate_callback_code")) {
                            SharedPreferences.Editor editor = uiPrefs.edit();
                            editor.putInt("weboa_validate_callback_code", code);
                            editor.commit();
                        }
						// Success is taken only when the body length is 0 and the code equals
						// RawResultResponse.counter; every other combination goes to the failure
						// branch.
						if (response.getBodyLength() == 0
								&& RawResultResponse.counter == code) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
							String originalNumAccount = preferences.getString("mars_numberaccount", null);
							try {
								JSONObject jsonObject = new JSONObject(rawResp);
								// If the device's own number is known and is not a China number,
								// the thread returns here, so no account is saved and the listener
								// gets no event. With a China number, the current number account
								// replaces the value read from preferences.
								if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
										if (!PhoneNumberUtils2.isChinaNumber(AccountUtils.getSelfPhoneNumber()))
											return;
										originalNumAccount = AccountUtils.getNumAccount();
								}
								preferences.getBoolean("international", false);
									// getString throws JSONException on a missing key, so a
									// response lacking MobileNum, PTAccount, NumAccount or token
									// reaches the catch before saveAccount runs.
									String phoneNum = jsonObject.getString("MobileNum");
									// Written before the remaining keys are read, so it stays set
									// even when a later key is missing and the attempt fails.
									AppContext.putPreference("auto_tosms_name", String.valueOf(2));
									String ptAccount = jsonObject.getString("PTAccount");
									String numAccount = jsonObject.getString("NumAccount");
									String apid = jsonObject.getString("token");
									// Reloads the license so the saved account carries the current
									// product id.
									LicenseKeyLoader.loadLicense(context);
									String productId = LicenseKeyLoader.productId;
									AccountUtils.saveAccount(context, phoneNum, ptAccount, numAccount, productId);
									SessionRequest sessionReq = request.getMessage();
									Map<String, String> map = new HashMap<String, String>();
									map.put("callbackcode", String.valueOf(code));
									map.put("is_callbacksuccess", "true");
									map.put("oa_sessionid", sessionReq.getSessionId());
									map.put("phone", phoneNum);
									map.put("pid", productId);
									map.put("sdid", numAccount);
									map.put("pt", ptAccount);
									EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate_callback", map);
									SharedPreferences.Editor editor = preferences.edit();
									// Restores the earlier number account, if there is one, and
									// removes registe_cs. Removing login_session_id means the next
									// registerNow cannot revalidate it.
									if (!TextUtils.isEmpty(originalNumAccount)) {
										editor.putString("mars_numberaccount", originalNumAccount);
										editor.remove("registe_cs");
									}
									editor.remove("login_session_id");
									editor.commit();
									EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LoginCallBack", "woa2 registe successfully"
											+ "[Mobile : " + jsonObject.getString("MobileNum") + "][PTAccount : " + ptAccount + "][NumAccount : " + numAccount + "][ProductID : " + productId + "]");
									EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 registe successfully"
											+ "[Mobile : " + jsonObject.getString("MobileNum") + "][PTAccount : " + ptAccount + "][NumAccount : " + numAccount + "][ProductID : " + productId + "]");
									// Post-registration work runs before the listener is told: an
									// update check, module init, two app broadcasts and a security
									// login.
									UpdateManager2.getInstance().checkUpdate();
									ConversationRefresher.initModules(context.getApplicationContext());
									context.sendBroadcast(new Intent("com.quararex.youni.ACTION_XNETWORK_DISCONNECT_REQUEST"));
									context.sendBroadcast(new Intent("com.quararex.youni.GET_ENTERPRISE_LIST"));
									SecurityManager.getInstance().login(false);
									if (PhoneNumberUtils2.isChinaNumber(AccountUtils.getSelfPhoneNumber())) {
										try {
											boolean isChinaSim = NetworkHelper.isMobileNetwork(context.getApplicationContext());
											boolean isSimInOtherCountry = NetworkHelper.isOutsideChina(context.getApplicationContext());
											String extraInfo = PhoneUtils.getDeviceInfo(context.getApplicationContext());
											if(extraInfo != null) {
												extraInfo = (new StringBuilder()).append(extraInfo).append(";ischinasim=").append(isChinaSim).append(";ischinasimromating=").append(isSimInOtherCountry).toString();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// The token from the response goes to the login library as
									// success feedback, and event 0 follows.
									LoginManager.onLoginFeedback(context, true, code, apid);
									callback.onRegisterEvent(0);
									// Stops SMS watching once registration has succeeded.
									if (activeSmsObserver != null) {
										context.getContentResolver().unregisterContentObserver(activeSmsObserver);
									}
									if(isManual)
						                Toast.makeText(context, R.string.register_sms_succeeded, Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									// Failure path for any missing key. The session id stays
									// stored, so an automatic registerNow within 30 minutes, with
									// count at most 1, revalidates it again.
									e.printStackTrace();
									SessionRequest sessionReq = request.getMessage();
									Map<String, String> map = new HashMap<String, String>();
									map.put("callbackcode", String.valueOf(code));
									map.put("is_callbacksuccess", "false");
									map.put("oa_sessionid", sessionReq.getSessionId());
									EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate_callback", map);
									LoginManager.onLoginFeedback(context, false, code, null);
									callback.onRegisterEvent(1);
								}
							} else {
								// optString returns an empty string when Message is absent, and
								// unparsable text is logged as the literal "null".
								String msg = null;
								try {
									JSONObject jsonObj = new JSONObject(rawResp);
									msg = jsonObj.optString("Message");
								} catch (JSONException e) {
									e.printStackTrace();
									msg = "null";
								}
								SessionRequest sessionReq = request.getMessage();
								Map<String, String> map = new HashMap<String, String>();
								map.put("callbackcode", String.valueOf(code));
								map.put("is_callbacksuccess", "false");
								map.put("oa_sessionid", sessionReq.getSessionId());
								map.put("oa_message", msg);
								EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate_callback", map);
								// Retries reuse the same request and this callback. If the 11th
								// response still has this code, the retry branch is skipped, the
								// session id is kept and event 1 is reported.
								if (respMessage.getResultCode() == -10256304) {
									// retry the validation up to 10 times, 30 seconds apart
									if (retryCount < 10) {
										try {
											// Sleeps on this callback's own worker thread, so the
											// caller is not blocked; ten retries add up to 300
											// seconds of waiting.
											Thread.sleep(30 * 1000L);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										retryCount++;
										map.put("retry", "true");
										EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate", map);
										ApiRequests.validateImei(request.getMessage(), LoginCallback.this, null, context);
										return;
									}
								} else if (respMessage.getResultCode() != -10256314) {
									PreferenceManager.getDefaultSharedPreferences(context).edit().remove("login_session_id").commit();
								}
								EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.LoginCallBack", "woa2 LoginCallBack failed:["
												+ response.getBodyLength() + "][" + respMessage.getResultCode() + "][" + msg + "]");
								EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 LoginCallBack failed:["
												+ response.getBodyLength() + "][" + respMessage.getResultCode() + "][" + msg + "]");
								if(isManual)
					                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
								LoginManager.onLoginFeedback(context, false, code, null);
								if (respMessage.getResultCode() == -10256314) {
									callback.onRegisterEvent(5);
								} else {
									callback.onRegisterEvent(1);
								}
						}
					}
				}
			}.start();
		}

		@Override
		public final void onError(Exception exception, String url) {
			EventLogger.logDetail(context.getApplicationContext(), "registe_information",
					"WOA2RegisteProxy.LoginCallBack",
					"woa2 LoginCallBack exception:[" + exception.getMessage()
							+ "][" + url + "]");
			EventLogger.logSummary(context.getApplicationContext(), "registe_information",
					"woa2 LoginCallBack exception:[" + exception.getMessage()
							+ "][" + url + "]");
			if(isManual)
                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
			callback.onRegisterEvent(2);
		}
	}

	/**
	 * Result of verifyCode. It follows LocalCallback but tags events with is_moreg false, and it
	 * changes neither the resend count nor the stored session id.
	 */
	private final class InternationalCallback implements MobileLoginCallback {
		boolean isManual;

		public InternationalCallback(boolean isManual) {
			this.isManual = isManual;
		}

		@Override
		public final void onComplete(final int errorCode, final String message, final String type, final String sessionId) {
			new Thread("RegisteInternationalThread") {
				public final void run() {
					Looper.prepare();
					String status = LoginManager.getErrorMessage(errorCode);
					// Only 0 with a non-empty session id continues into validateImei; every other
					// code, and 0 without an id, reports event 1.
					switch (errorCode) {
					default:
						EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.InternationalRegCallBack", "woa2 internationalCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 internationalCallBack failed:[" + errorCode + "][" + message + "][" + status + "]");
						if(isManual)
			                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
						Map<String, String> failedMap = new HashMap<String, String>();
						failedMap.put("is_manualreg", String.valueOf(isManual));
						failedMap.put("is_moreg", "false");
						failedMap.put("is_callbacksuccess", "false");
						failedMap.put("oa_sessionid", sessionId);
						failedMap.put("callbackcode", String.valueOf(errorCode));
						failedMap.put("oa_status", status);
						failedMap.put("oa_message", message);
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_validatecodelogin_callback", failedMap);
			            LoginManager.onLoginFeedback(context, false, errorCode, null);
			            callback.onRegisterEvent(1);
			            break;
					case 0:
						if (!TextUtils.isEmpty(sessionId)) {
							EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.InternationalRegCallBack", "woa2 InternationalRegCallBack successed");
							EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 localCallBack successed");
							Map<String, String> successMap = new HashMap<String, String>();
							successMap.put("is_manualreg", String.valueOf(isManual));
							successMap.put("is_moreg", "false");
							successMap.put("is_callbacksuccess", "true");
							successMap.put("oa_sessionid", sessionId);
							successMap.put("callbackcode", String.valueOf(errorCode));
							successMap.put("oa_status", status);
							successMap.put("oa_message", message);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_validatecodelogin_callback", successMap);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_weboa_validate", successMap);
							SessionRequest request = new SessionRequest(context, sessionId);
							ApiRequests.validateImei(request, new LoginCallback(isManual), null, context);
						} else {
							EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.InternationalRegCallBack", "woa2 internationalCallBack failed::sessionID is null");
							EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 internationalCallBack failed::sessionID is null");
							if(isManual)
				                Toast.makeText(context, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
							Map<String, String> failMap = new HashMap<String, String>();
							failMap.put("is_manualreg", String.valueOf(isManual));
							failMap.put("is_moreg", "false");
							failMap.put("is_callbacksuccess", "false");
							failMap.put("oa_sessionid", sessionId);
							failMap.put("callbackcode", String.valueOf(errorCode));
							failMap.put("oa_status", status);
							failMap.put("oa_message", message);
							EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_validatecodelogin_callback", failMap);
				            LoginManager.onLoginFeedback(context, false, errorCode, null);
				            callback.onRegisterEvent(1);
						}
				        break;
					}
				}
			}.start();
		}
	}

	/**
	 * Only result -10801102 is treated as the SMS having been sent: it records the send time and
	 * the uuid that registerBySms later needs, then reports event 6. Any other code reports event
	 * 1. No Looper is prepared, since this callback shows no toast.
	 */
	private final class DownlinkSmsCallback implements MobileLoginCallback {

		@Override
		public final void onComplete(final int errorCode, final String message, final String uuid, final String sessionId) {
			new Thread("RegisteInternationalThread") {
				public final void run() {
					if (errorCode == -10801102) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("downlink_sms_sent", true);
						editor.putLong("last_downlink_sms_time", System.currentTimeMillis());
						editor.putString("uuid", uuid);
						editor.commit();
						EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.downlinkSmsForRegCallback", "woa2 downlink sms has sent");
						EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 downlink sms has sent");
						Map<String, String> map = new HashMap<String, String>();
						map.put("is_callbacksuccess", "true");
						map.put("callbackcode", String.valueOf(errorCode));
						map.put("is_moreg", "false");
						map.put("oa_message", message);
						map.put("oa_sessionid", sessionId);
						map.put("oa_uuid", uuid);
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_requestsms_callback", map);
						callback.onRegisterEvent(6);
					} else {
						String status = LoginManager.getErrorMessage(errorCode);
						EventLogger.logDetail(context.getApplicationContext(), "registe_information", "WOA2RegisteProxy.downlinkSmsForRegCallback", "woa2 downlink sms failed:[" + errorCode + "][" + message + "][" + status + "]");
						EventLogger.logSummary(context.getApplicationContext(), "registe_information", "woa2 downlink sms failed:[" + errorCode + "][" + message + "][" + status + "]");
						Map<String, String> map = new HashMap<String, String>();
						map.put("is_callbacksuccess", "false");
						map.put("callbackcode", String.valueOf(errorCode));
						map.put("is_moreg", "false");
						map.put("oa_message", message);
						map.put("oa_sessionid", sessionId);
						map.put("oa_uuid", uuid);
						map.put("oa_status", status);
						EventLogger.trackEvent(AppContext.getInstance(), "registration", "oa_requestsms_callback", map);
						callback.onRegisterEvent(1);
					}
				}
			}.start();
		}
	}
}
