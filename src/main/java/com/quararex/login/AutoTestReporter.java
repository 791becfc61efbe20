package com.quararex.login;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Builds self-check records for the login flows and posts each one from its own thread; everything
 * is static, so a single login context is tracked per process.
 */
public final class AutoTestReporter {
	public static String autoLoginAction = "autoLogin";
	public static String mobileAutoLoginAction = "mobileAutoLogin";
	public static String mobileLoginAction = "mobileLogin";
	public static String getMobileSessionIdAction = "getMobileSessionId";
	public static String expLoginAction = "expLogin";
	public static String customMobileLoginAction = "customMobileLogin";
	public static String validateCodeLoginAction = "validateCodeLogin";
	public static String pwdLoginAction = "pwdLogin";
	public static String eCardLoginAction = "eCardLogin";
	public static String eKeyLoginAction = "eKeyLogin";
	public static String ptVerifyCodeLoginAction = "ptVerifyCodeLogin";
	public static String fastLoginAction = "fastLogin";
	public static String defaultAction = null;
	public static String initAction = "init";
	public static String callbackAction = "callback";
	public static String loginFeedBackAction = "loginFeedBack";
	public static String codeKey = "code";
	public static String loginOkAction = "loginOk";
	public static String resultCodeKey = "resultCode";
	public static String tokenKey = "token";
	public static String resultParam = "result";
	public static String msgCodeParam = "resultCode";
	public static String msgParam = "message";
	private static String loginType = "";
	static int requestCounter = 1;
	static String contextId = "";
	private static boolean autoLoginPending = false;

	static Context appContext;

	static String imei;

	private static String urlEncode(String paramString) {
		if ((paramString == null) || ("".equals(paramString)))
			return "";
		return URLEncoder.encode(paramString);
	}

	public static void markAutoLoginPending() {
		autoLoginPending = true;
	}

	public static void initDeviceId(Context paramContext) {
		// When logging is disabled appContext stays null, so sendReport never posts.
		if (!Logger.enabled) {
			return;
		}
		appContext = paramContext;
		try {
			TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
					.getSystemService("phone");
			if (localTelephonyManager == null)
				return;
			imei = localTelephonyManager.getDeviceId();
		} catch (Exception localException) {
			Logger.error("AutoTestSender", "e", localException);
		}
	}

	// Posts one self-check record to the server; called from DispatchTask on a worker thread.
	static void sendReport(String paramString1, String paramString2, boolean paramBoolean, JSONObject params) {
		// Nothing is sent until an "init" event has created a contextId.
		if (StringUtils.isBlank(contextId)) {
			Logger.debug("AutoTestSender", paramString1 + " " + paramString2 + " " + params.toString() + " 没有contextid");
			return;
		}
		String appId = AppInfo.getAppId();
		String sendTime = "" + System.currentTimeMillis();
		String needUI = new StringBuilder().append(paramBoolean ? 1 : 0).toString();
		// Post-increment, so the first record after init carries reqId 1, the next 2, and so on.
		String reqId = "" + requestCounter++;
		String body = params.toString();
		String url = OpenApiConfig.rootPath + "/selfchk/send.shtm";
		StringBuilder query = new StringBuilder();
		query.append("appId=").append(urlEncode(appId)).append("&");
		query.append("imei=").append(urlEncode(imei)).append("&");
		query.append("reqId=").append(urlEncode(reqId)).append("&");
		query.append("needUI=").append(urlEncode(needUI)).append("&");
		query.append("clientVersion=").append(urlEncode("2.5.1")).append("&");
		query.append("endpointOS=").append(urlEncode("android")).append("&");
		query.append("sendTime=").append(urlEncode(sendTime)).append("&");
		query.append("contextId=").append(urlEncode(contextId)).append("&");
		query.append("name=").append(urlEncode(paramString1)).append("&");
		query.append("opName=").append(urlEncode(paramString2)).append("&");
		query.append("body=").append(urlEncode(body));
		Logger.debug("AutoTestSender", query.toString() + " " + params.toString());
		String host = OpenApiConfig.hosts[OpenApiConfig.envBase];
		// Without a context from initDeviceId the record is built and logged but not posted.
		if (appContext != null) {
			NetworkClient.post(appContext, host, url, query.toString(), HttpRequester.encoding);
		}
	}

	public static void reportLoginEvent(String paramString1,
			String paramString2, boolean paramBoolean, String[] paramArrayOfString, Object[] paramArrayOfObject)
	{
		if(!Logger.enabled)
			return;
		
		// An empty or null type keeps the last one seen, so follow-up events without a type are
		// filed under the flow that started them.
		if((paramString1!= null) && (!"".equals(paramString1)))
			loginType = paramString1;
		
		paramString1 = loginType;
		// An "init" event opens a new context: fresh contextId, reqId numbering back to 1, and the
		// pending auto-login mark cleared.
		if(initAction.equals(paramString2))
		{
			contextId=DeviceUtils.createContextId();
			requestCounter=1;
			autoLoginPending = false;
		}
		
		try{
			JSONObject params = new JSONObject();
			// Keys and values are only used when both arrays are present and of equal length;
			// otherwise the record is sent with an empty body.
			if((paramArrayOfString != null) && (paramArrayOfObject != null) && (paramArrayOfString.length == paramArrayOfObject.length))
			{
				for(int i=0; i<paramArrayOfString.length; i++)
				{
					params.put(paramArrayOfString[i], paramArrayOfObject[i]);
				}
			}
			
			// A missing resultCode counts as -1, so the token placeholders below are added only
			// when the caller passed resultCode 0.
			int mResultCode = params.optInt("resultCode", -1);
			if(mResultCode==0)
			{
				if((autoLoginAction.equals(paramString1))&&(loginFeedBackAction.equals(paramString2))&&(autoLoginPending))
				{
					params.put("token", "pwd autologin 没有token");
				}
				
				if(((pwdLoginAction.equals(paramString1))||(eCardLoginAction.equals(paramString1))||(eKeyLoginAction.equals(paramString1)))&&(loginFeedBackAction.equals(paramString2)))
				{
					params.put("token", "pwdlogin 没有token");
				}
			}
			
			new Thread(new DispatchTask(paramString1, paramString2, paramBoolean, params)).start();
		}catch(Exception e){
			Logger.error("AutoTestSender", "e", e);
		}
	}
}
