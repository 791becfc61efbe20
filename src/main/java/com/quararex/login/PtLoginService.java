package com.quararex.login;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.login2.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password, ekey, protection-card, check-code and SessionKey login against the passport endpoint.
 * account, password, retrying, errorMessage and lastSessionKey are static, so they are shared
 * across instances.
 */
public final class PtLoginService {

	private static String lastSessionKey = "";
	// params
	private Context context;
	private static String account = null;
	private static String password = null;
	private String guid;
	private String extParamIn;
	private String[] eCardPwds = null;
	private String eKeyPassword = null;
	private String checkCode;
	private String appId = OpenApiConfig.hosts[OpenApiConfig.envBase];
	private String loginUrl = OpenApiConfig.rootPath + "/passport/login.shtm";
	private String charset = "GB2312";
	// inner state
	private boolean sessionKeyEnabled;
	private boolean hasSessionKey;
	private static boolean retrying = false;
	private static String errorMessage = null;
	private boolean sessionRetried;

	/**
	 * The userId, pwd and flag arguments are not stored; the flags are always set to true, false
	 * and false.
	 */
	public PtLoginService(String userId, String pwd, Context context, String extParamIn, boolean sessionKeyEnabled, boolean hasSessionKey, boolean sessionRetried) {
		account = null;
		this.context = context;
		ConfigUtils.putString(this.context, "tempt", (String) null, true);
		password = null;
		this.extParamIn = extParamIn;
		this.sessionKeyEnabled = true;
		this.hasSessionKey = false;
		this.sessionRetried = false;
	}

	// 解析返回的数据结果，生成session对象
	private ApiResult handleSuccessResponse(String resp) {
		ApiResult session = new ApiResult(0);
		Logger.info("PtLoginService", "call handleSuccessResp()");

		// 解析用户相关信息
		String sndaId = ResponseParser.getValue(resp, "SndaID", "^$^");
		if (StringUtils.isNotBlank(sndaId)) {
			session.phone = sndaId;
		}
		// 保存通行证帐号
		String authenPt;
		// The passport account is taken from the current account first, then the "tempt" value,
		// then the stored "pt" value.
		if(StringUtils.isNotBlank(account))
		{
			authenPt = account;
			ConfigUtils.putString(this.context, "pt", authenPt, true);
		}
		else
		{
			authenPt = ConfigUtils.getString(this.context, "tempt");
			if (StringUtils.isNotBlank(authenPt)) // 本次临时中有记
			{
				ConfigUtils.putString(this.context, "pt", authenPt, true);
				ConfigUtils.remove(this.context, "tempt", true);
			}
			else
			{
				//取原来有的pt用
				authenPt = ConfigUtils.getString(this.context, "pt");
			}
		}
		// SessionKey
		if (this.sessionKeyEnabled) {
			String tmpSessionKey = ResponseParser.getValue(resp, "SESSIONKEY", "^$^");
			Logger.debug("PtLoginService", "tmpSessionKey=" + (tmpSessionKey == null ? "null" : "***"));
			Logger.debug("PtLoginService", "authenPt=" + authenPt);
			// A new session key from the response wins. lastSessionKey is used only after a key
			// login or a session retry.
			if (StringUtils.isNotBlank(tmpSessionKey)) {
				KeyValueRecord keyValue = KeyValueRecord.createType1(authenPt, tmpSessionKey, 0);
				ConfigUtils.putRecord(this.context, authenPt, keyValue);
			} else if ((this.hasSessionKey || this.sessionRetried) && StringUtils.isNotBlank(lastSessionKey) ) {
				KeyValueRecord keyValue = KeyValueRecord.createType1(authenPt, lastSessionKey, 0);
				ConfigUtils.putRecord(this.context, authenPt, keyValue);
			}
		}
		// SessionID
		session.sessionId = ResponseParser.getValue(resp, "SessionID", "^$^");
		// extParamOut is published through the shared LoginState.sessionId.
		LoginState.sessionId = ResponseParser.getValue(resp, "extParamOut", "^$^");
		return session;
	}

	private ApiResult doLogin(String appId, String loginUrl) {
		String paramValue;
		HttpResult httpResult;
		String resp;
		String usePwd;
		usePwd=account;
		paramValue=password;
		int errCode;
		// A GUID must exist before signing. A non-null result here is a failure and is returned
		// directly.
		if (TextUtils.isEmpty(this.guid) == true) {
			ApiResult session = requestGuid();
			if (session != null) {
				return session;
			}
		}
		// start to login
		String loginParam = buildRequestParams(); 
		httpResult = NetworkClient.request(this.context, appId, loginUrl, loginParam, this.charset);
		if (!httpResult.isSuccess()) {
			return new ApiResult(httpResult.getCode(), null);
		}
		resp = httpResult.getBody();
		// begin to parse response
		resp = parseResultMsg(resp);
		// requestcode=205 means SessionKey login, and its response also carries a fresh GUID.
		if (loginParam.toLowerCase().indexOf("requestcode=205") >= 0) {
			if (resp != null) {
				storeGuid(resp);
			}
		}
		if (resp == null)
			resp = "联网失败";
		// A GUID field with no value, or an errsession reply, means the GUID is stale. One new
		// GUID is fetched and the request is sent once more.
		if ((resp.indexOf("GUID") >= 0 && ResponseParser.getValue(resp, "GUID", "^$^") == null)
				|| resp.startsWith("errsession")) { // pwdLoginGuid错误
			ApiResult session = requestGuid();
			if (session != null) {
				return session;
			}
			loginParam = buildRequestParams();
			httpResult = NetworkClient.request(this.context, appId, loginUrl, loginParam, this.charset);
			if (!httpResult.isSuccess()) {
				return new ApiResult(httpResult.getCode(), null);
			}
			resp = httpResult.getBody();
			resp = parseResultMsg(resp);
			Logger.info("PtLoginService", "resp=" + resp);
		}
		if (resp == null) {
			return new ApiResult(-10801003);
		} else if (ResponseParser.getValue(resp, "AuthenState", "^$^") == null) { // AuthenState
			if (ResponseParser.getValue(resp, "RetValue", "^$^") != null && ResponseParser.getValue(resp, "RetValue", "^$^").equals("0")
					|| resp.startsWith("loginok")) {
				// The "0=0^$^" prefix is added before parsing the success response.
				return handleSuccessResponse("0=0^$^" + resp);
			}
			return handleFailureResponse(resp);
		} else if (ResponseParser.getValue(resp, "AuthenState", "^$^").equals("0")) { // 验证成功
			return handleSuccessResponse("0=0^$^" + resp);
		} else if (ResponseParser.getValue(resp, "AuthenState", "^$^").equals("3")) { // 密码保护卡
			// 将卡位信息写进返回结果的items中
			account = usePwd;
			password = paramValue;
			retrying = false;
			String[] cards = StringUtils.split(ResponseParser.getValue(resp, "ECardPos", "^$^"), "|");
			if (this.sessionKeyEnabled) {
				String tmpSessionKey = ResponseParser.getValue(resp, "SESSIONKEY", "^$^");
				if (tmpSessionKey != null) {
					lastSessionKey = tmpSessionKey;
				}
			}
			Logger.debug("PtLoginService", "errMsg=" + errorMessage);
			// Card positions are returned in items and the GUID in imsi. The pending errorMessage
			// is used once, then cleared.
			ApiResult result = new ApiResult(-10801030, errorMessage);
			result.items = cards;
			result.imsi = this.guid;
			errorMessage = null;
			return result;
		} else if (ResponseParser.getValue(resp, "AuthenState", "^$^").equals("1") || ResponseParser.getValue(resp, "AuthenState", "^$^").equals("2")) { // ekey需要挑战令牌或者信任设备
			account = usePwd;
			password = paramValue;
			retrying = false;
			ApiResult result = null;
			// 2: ekey信任设备
			if (ResponseParser.getValue(resp, "AuthenState", "^$^").equals("2")) {
				errCode = -10801020;
				result = new ApiResult(errCode, errorMessage);
				result.deviceId = ResponseParser.getValue(resp, "Challenge", "^$^");
			} else {
				errCode = -10801010;
				result = new ApiResult(errCode, errorMessage);
				result.channel = ResponseParser.getValue(resp, "RandomNum", "^$^");
			}
			// The ekey serial is stored for the later EKeyPwd request.
			ConfigUtils.putString(this.context, "ekeysn", ResponseParser.getValue(resp, "SerialNum", "^$^"), false);
			if (this.sessionKeyEnabled) {
				String tmpSessionKey = ResponseParser.getValue(resp, "SESSIONKEY", "^$^");
				if (tmpSessionKey != null) {
					lastSessionKey = tmpSessionKey;
				}
			}
			result.imsi = this.guid;
			errorMessage = null;
			return result;
		} else if (ResponseParser.getValue(resp, "AuthenState", "^$^").equals("6")) { // 输入验证码登录
			ApiResult session = new ApiResult(-10801040, errorMessage);
			session.appKey = ResponseParser.getValue(resp, "CheckCodeUrl", "^$^");
			session.imsi = this.guid;
			errorMessage = null;

			return session;
		}
		// 其他的返回认为错误，进行retry
		return handleFailureResponse(resp);
	}

	// 自动第一次失败时，retry
	private ApiResult handleFailureResponse(String resp) {
		// Retries once, only when credentials remain. The guard flag stops endless recursion
		// through doLogin.
		if (!retrying && ((!TextUtils.isEmpty(account)) || (!TextUtils.isEmpty(password)))) {
			retrying = true;
			this.eCardPwds = null;
			this.eKeyPassword = null;
			this.checkCode = null;
			this.guid = null;
			// The first failure's DescMsg is kept so the retried result can show it.
			errorMessage = ResponseParser.getValue(resp, "DescMsg", "^$^");

			ApiResult session = doLogin(this.appId, this.loginUrl);
			return session;
		} else {
			// A second failure, or having nothing to retry with, clears the stored session.
			ConfigUtils.clearSession(this.context);
		}
		// 失败时生成结果返回
		ApiResult session = buildErrorResult(resp);
		return session;
	}

	private String buildRequestParams() {
		StringBuffer param = new StringBuffer("");
		if (!TextUtils.isEmpty(this.guid)) {
			// The signature covers the current symmetric key plus the GUID. An encryption failure
			// leaves an empty signature value.
			param.append("signature=");
			try {
				param.append(RsaCrypto.encrypt(Crypto.getKey() + this.guid));
			} catch (Exception e) {

			}
			param.append("&pubKeyVersion=");
			param.append(RsaCrypto.getVersion());
			param.append("&");
		}
		if (this.extParamIn != null) {
			param.append("extParamIn=").append(this.extParamIn).append("&");
		}
		param.append(buildLoginParams());
		return param.toString();
	}

	private ApiResult buildErrorResult(String resp) {
		int errCode;
		String err;
		// The message is taken from DescMsg first, then the second "|" field, then the network
		// error code. It is cleared after use.
		if (errorMessage == null) {
			err = ResponseParser.getValue(resp, "DescMsg", "^$^");
			errorMessage = err;
		}
		if (errorMessage == null) {
			// 错误消息取自respArray[1]
			String[] respArray = StringUtils.split(resp, "|");
			if (respArray.length > 1) {
				errorMessage = respArray[1];
			}
		}
		if (errorMessage == null) {
			errorMessage = LoginManager.getErrorMessage(NetworkClient.getErrorCode(this.context));
		}
		err = errorMessage;
		errorMessage = null;
		try {
			String returnValue = ResponseParser.getValue(resp, "RetValue", "^$^");
			// A missing or non-numeric RetValue falls back to the network error code.
			errCode = Integer.parseInt(returnValue);
		} catch (Exception e) {
			errCode = NetworkClient.getErrorCode(this.context);
		}
		return new ApiResult(errCode, err);
	}

	private String buildLoginParams() {
		StringBuffer param = new StringBuffer("");
		// The request codes used are 201 password, 205 SessionKey, 207 check code, 203 card and
		// 202 ekey. The later branches override 205.
		String requestCode = "201";
		String sessionKey = ConfigUtils.getSessionKey(context);
		
		if(TextUtils.isEmpty(sessionKey)) //ConfigUtils.getSessionKey可能返回空
		{
			sessionKey = lastSessionKey;
		}
		if ((TextUtils.isEmpty(account)) && (TextUtils.isEmpty(password)) && StringUtils.isNotBlank(sessionKey)) { // SessionKey登录
			requestCode = "205";
			Logger.debug("PtLoginService", "SessionKey=***");
			param.append("SessionKey=" + sessionKey);
		} 

		try {
			if (StringUtils.isNotBlank(this.checkCode)) { // 如果有验证码，那么就不用带用户名了
				requestCode = "207";
				param.append("&GUID=").append(this.guid);
				param.append("&CheckCode=" + this.checkCode);
			} else if (this.eCardPwds != null && this.eCardPwds.length > 2) { // 密码保护卡
				// A placeholder encrypted Account is sent when no Account is present yet.
				if (param.indexOf("Account") == -1) {
					param.append("&Account=" + Crypto.encrypt("aaaa"));
				}
				requestCode = "203";
				// Only the first three card answers are sent, and more than two are required.
				String cardsUrl = this.eCardPwds[0] + "|" + this.eCardPwds[1] + "|" + this.eCardPwds[2];				
				param.append("&ECardPwd=" + Crypto.encrypt(cardsUrl));
			} else if (StringUtils.isNotBlank(this.eKeyPassword)) { // ekey
				if (param.indexOf("Account") == -1) {
					param.append("&Account=" + Crypto.encrypt("aaaa"));
				}
				requestCode = "202";
				Logger.info("PtLoginService", "&EKeyPwd=***");
				param.append("&EKeyPwd=" + Crypto.encrypt(this.eKeyPassword));
				param.append("&EKeySN=" + ConfigUtils.getString(this.context, "ekeysn"));
			} else if ("201".equals(requestCode)) // 默认情况
			{
				param.append((param.length() > 0 ? "&" : "") + "Account=").append(Crypto.encrypt(account));
				param.append("&Pwd=").append(Crypto.encrypt(password));
				// Plain credentials are dropped after one use unless a retry may still need them.
				if (!retrying) {
					account = null;
					password = null;
				}
			}
		} catch (Exception e) {
			// Any encryption failure returns null, which is then appended as "null".
			return null;
		}
		param.append("&AutoLogin=1").append("&SaveTime=30");
		param.append("&RequestCode=" + requestCode);

		return param.toString();
	}

	private ApiResult requestGuid() {
		ApiResult session = null;
		try {
			HttpResult httpResult;
			// requestcode=204 fetches a GUID. It returns null on success, or a failure ApiResult.
			httpResult = NetworkClient.request(this.context, appId, loginUrl, "requestcode=204", charset);
			if (!httpResult.isSuccess()) {
				session = new ApiResult(httpResult.getCode(), null);
				return session;
			}

			String resp = httpResult.getBody();
			Logger.info("PtLoginService", "get guid resp=" + resp);
			resp = parseResultMsg(resp);
			Logger.info("PtLoginService", "get guid resp=" + resp);
			if (resp != null) {
				storeGuid(resp);
			} else {
				int error = NetworkClient.getErrorCode(this.context);
				return new ApiResult(error, LoginManager.getErrorMessage(error));
			}
		} catch (Exception e) {
			session = new ApiResult(-10801307, e.getMessage());
			return session;
		}
		return session;
	}
	
	private static String parseResultMsg(String resp) {
		Logger.info("PtLoginService", "json String: " + resp);
		try {
			JSONObject res = new JSONObject(resp);
			// A JSON body is unwrapped to its resultMsg. Non-JSON bodies pass through unchanged.
			resp = res.getString("resultMsg");
		} catch (JSONException je) {
		}
		return resp;
	}

	private void storeGuid(String resp) {
		this.guid = ResponseParser.getValue(resp, "GUID", "^$^");
		Logger.info("PtLoginService", "VarControlTools.pwdLoginGuid = " + this.guid);
		ResponseParser.getValue(resp, "KeyWord", "^$^");
		
		// A fresh random 8-character symmetric key is made for each GUID.
		String key = RandomUtil.randomString(8);
		Crypto.setKey(key);
	}

	public final ApiResult login() {
		ApiResult session;
		try {
			session = doLogin(this.appId, this.loginUrl);
			return session;
		} catch (Exception e) {
			Logger.debugException("PtLoginService", "通行证登录出现异常:", e);
			return new ApiResult(-10801002);
		}
		
	}

}
