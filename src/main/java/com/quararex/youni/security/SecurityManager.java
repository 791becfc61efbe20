/*
 * Obtains a DES key and then a token from the server, and keeps both encrypted in SecurityStorage.
 * When a public call is not already in the other process, remoteSecurity may hand it to that
 * process's ISecurity service; otherwise it runs here, with the network work on new threads. login
 * picks one of two DES paths: a WOA fetch, or a mobile login followed by a fetch. The loggingIn
 * flag makes the first DES that arrives trigger one getToken. The fetchingDes and fetchingToken
 * flags, changed under the instance lock, keep a second caller from starting the same fetch.
 */
package com.quararex.youni.security;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.DetailedCallback;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.ViewUtils;

public final class SecurityManager {
	private static SecurityManager instance;

	public static synchronized SecurityManager getInstance() {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}

	private AppContext appContext;
	/**
	 * Set and cleared under the instance lock in getToken, and only when ignoreInterval is false.
	 */
	private boolean fetchingToken;
	/**
	 * Set by fastLogin and cleared only in its login callback, after the DES request or after the
	 * failure report.
	 */
	private boolean fetchingDes;
	/**
	 * True while a login waits for its DES; the first path that gets a non-empty DES clears it and
	 * then calls getToken(false) once.
	 */
	private boolean loggingIn;

	private SecurityManager() {
		appContext = AppContext.getInstance();
	}

	/**
	 * The security service of the app's other process, which does the work there; null when the
	 * work runs here: in that process, or when the app has no other process (no service, or its
	 * binder is this process's own SecurityStub).
	 */
	private ISecurity remoteSecurity() {
		if (appContext.isRemoteProcess()) {
			return null;
		}
		ISecurity iService = appContext.getAttachmentService();
		return iService instanceof SecurityStub ? null : iService;
	}

	public final void login(boolean isWOA) {
		EventLogger.logEvent(appContext, "security_on_login", isWOA ? "woa1"
				: "woa2");

		// When the other process's service takes the call, nothing runs here; a RemoteException is
		// only printed and the login is dropped.
		ISecurity iService = remoteSecurity();
		if (iService != null) {
			try {
				iService.login(isWOA);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}

		final boolean woa = isWOA;
		new Thread() {
			@Override
			public void run() {
				// Set before either path, so a non-empty DES from that path leads to a token
				// request.
				loggingIn = true;
				if (woa) {
					fetchDesOnLogin();
				} else {
					fastLogin();
				}
			}
		}.start();
	}

	private static final int LOGIN_TYPE_ACCOUNT = 1;

	/**
	 * Returns null without contacting the server when there is no network, reporting a failed
	 * login only for fast login; otherwise it returns SecurityTunnel.fetchDes's result.
	 * ACTION_HAD_DES is broadcast after every fetch, and the two follow-up broadcasts only for a
	 * non-empty DES; a key that arrived is logged as "geted false".
	 */
	private String requestDes(String sessionId, int loginType,
			boolean isWOA, boolean fastlogin) {
		String des = null;
		if (!ViewUtils.isNetworkAvailable(appContext)) {
			EventLogger.logEventDetail(appContext, "security_get_des", null,
					"no_network");
			if (fastlogin) {
				LoginManager.onLoginFeedback(appContext, false,
						loginType, null);
			}
		} else {
			des = SecurityTunnel.fetchDes(appContext, sessionId, loginType,
					isWOA, fastlogin);
			EventLogger.logEventDetail(appContext, "security_get_des",
					null, "geted " + TextUtils.isEmpty(des));
			appContext.sendBroadcast(new Intent(
					"com.quararex.youni.security.ACTION_HAD_DES"));
			if (!TextUtils.isEmpty(des)) {
				appContext
						.sendBroadcast(new Intent(
								"com.quararex.youni.ACTION_FIRST_UPLOAD_CONTACTS"));
				appContext
						.sendBroadcast(new Intent(
								"com.quararex.youni.GET_EMOTION_LIST"));
			}
		}
		return des;
	}

	private void fastLogin() {
		// Check and set happen under one lock, so a second fast login started meanwhile only logs
		// "ing" and returns.
		synchronized (this) {
			if (fetchingDes) {
				EventLogger.logEventDetail(appContext, "security_get_des", null,
						"ing");
				return;
			}
			fetchingDes = true;
		}
		int preDefaultSimType = DualSimManager
				.getInstance(AppContext.getInstance()).getDefaultSim();
		// When getDefaultSim returns -1, the account is logged out before logging in again;
		// otherwise that SIM is selected first.
		if (preDefaultSimType == -1) {
			LoginManager.logout(appContext);
		} else {
			LoginManager.selectCard(appContext,
					preDefaultSimType);
		}

		LoginManager.loginWithMobile(
				new DetailedCallback() {

					public void onResult(final int responseCode,
							String msg, String nickName, final String sessionId) {
						EventLogger.logEventDetail(appContext, "security_get_des",
								null, (new StringBuilder())
										.append("fastlogin code=")
										.append(responseCode).toString());

						// Code 0 goes on to the DES request on a new thread, passing the login's
						// sessionId and 0 as loginType.
						if (responseCode == 0) {
							new Thread() {
								@Override
								public void run() {
									String des = requestDes(sessionId,
											responseCode, false, true);
									if (loggingIn && !TextUtils.isEmpty(des)) {
										loggingIn = false;
										getToken(false);
									}
									// Cleared only after requestDes returns, so another fast login
									// cannot start while this DES request is still running.
									synchronized (SecurityManager.this) {
										fetchingDes = false;
									}
								}
							}.start();
						} else {
							// The failure is reported with the login's own response code, and the
							// flag is cleared here because no thread was started.
							LoginManager.onLoginFeedback(
									appContext, false, responseCode, null);
							synchronized (SecurityManager.this) {
								fetchingDes = false;
							}
						}
					}
				}, false, LOGIN_TYPE_ACCOUNT, false, false, appContext, null);
	}

	/**
	 * The WOA path sends no session and login type 0, with fastlogin false so neither requestDes
	 * nor fetchDes sends login feedback.
	 */
	private void fetchDesOnLogin() {
		String des = requestDes(null, 0, true, false);
		if (loggingIn && !TextUtils.isEmpty(des)) {
			loggingIn = false;
			getToken(false);
		}
	}

	/**
	 * Does nothing while the woa_version preference is empty. "woa1.0" in any letter case, such as
	 * "WOA1.0", takes the WOA path; any other value takes fastLogin. It starts on the caller's
	 * thread, and fastlogin becomes loggingIn, so true makes a token request follow a non-empty
	 * DES.
	 */
	public final void handleWoaVersion(boolean fastlogin) {
		String woa_version = AppContext.getPreference("woa_version", "");
		EventLogger.logEventDetail(appContext, "security_get_des", null,
				(new StringBuilder()).append(woa_version).append("-")
						.append(String.valueOf(fastlogin)).toString());
		if (!"".equals(woa_version)) {
			loggingIn = fastlogin;
			if ("woa1.0".equalsIgnoreCase(woa_version)) {
				fetchDesOnLogin();
			} else {
				fastLogin();
			}
		}
	}

	/**
	 * Returns the stored token unless a new one is fetched. With no stored DES it starts
	 * handleWoaVersion(true), whose WOA path can call getToken(false) again on this thread once a
	 * DES arrives; this call still returns the token it read beforehand. With a DES but no
	 * network, it returns the stored token. ignoreInterval true skips the fetchingToken guard, so
	 * such a call fetches even while another fetch runs.
	 */
	public final String getToken(boolean ignoreInterval) {
		EventLogger.logEventDetail(appContext, "security_get_token", null,
				String.valueOf(ignoreInterval));
		String token = getStoredToken();
		if (TextUtils.isEmpty(getStoredDes())) {
			handleWoaVersion(true);
		} else if (!ViewUtils.isNetworkAvailable(appContext)) {
			EventLogger.logEventDetail(appContext,
					"security_get_token", null, "no_network");
		} else {
			if (!ignoreInterval) {
				synchronized (this) {
					if (fetchingToken) {
						EventLogger.logEventDetail(appContext,
								"security_get_token", null, "ing");
						return token;
					}
					fetchingToken = true;
				}
			}
			// fetchToken stores a new token itself; it returns null when no ticket or DES was at
			// hand.
			token = SecurityTunnel.fetchToken(appContext, true);
			EventLogger.logEventDetail(appContext, "security_get_token",
					null, "geted " + TextUtils.isEmpty(token));
			appContext.sendBroadcast(new Intent(
					"com.quararex.youni.security.ACTION_HAD_TOKEN"));
			// Cleared only by a call that set it, since a call with ignoreInterval true never
			// takes the lock above.
			if (!ignoreInterval) {
				synchronized (this) {
					fetchingToken = false;
				}
			}
			if (!TextUtils.isEmpty(token)) {
				ServiceProxy sp = appContext
						.getNetworkApi();

				// A new token makes the network service query status 1, but only if that service
				// exists and is ready.
				if (sp != null && sp.isReady()) {
					sp.queryStatus(1);
				}
			}
		}

		return token;
	}

	/**
	 * Locally it runs handleWoaVersion(false) on a new thread, so a DES is fetched, but loggingIn
	 * false stops a token request from following.
	 */
	public final void asyncGetDes() {
		EventLogger.logEvent(appContext,
				"security_async_get_des", null);

		ISecurity iService = remoteSecurity();
		if (iService != null) {
			try {
				iService.asyncGetDes();
			} catch (RemoteException localRemoteException) {
				localRemoteException.printStackTrace();
			}
		} else {
			new Thread() {
				public void run() {
					handleWoaVersion(false);
				}
			}.start();
		}
	}

	/**
	 * A stored token is returned as it is; only an empty one triggers a request, either remotely
	 * or through getToken(true). A RemoteException makes the result null.
	 */
	public final String getCachedToken() {
		String token = getStoredToken();
		if (TextUtils.isEmpty(token)) {
			ISecurity iService = remoteSecurity();
			if (iService != null) {
				try {
					return iService.getToken(true);
				} catch (RemoteException localRemoteException) {
					localRemoteException.printStackTrace();
				}
				token = null;
			} else {
				token = getToken(true);
			}
		}

		return token;
	}

	// One thread at a time: another could find the plain key already moved, and the encrypted one not yet written.
	public static synchronized String getStoredDes() {
		// server_des_en holds the encrypted value. A plain value left under server_des is saved
		// again in encrypted form, removed, and returned as read. With neither present, the result
		// is "".
		String key = "server_des_en";
		Context context = AppContext.getInstance();
		String storedDes = SecurityStorage.getPref(context,
				key, "");
		if (TextUtils.isEmpty(storedDes)) {
			storedDes = SecurityStorage
					.getPref(context, "server_des", "");
			if (!TextUtils.isEmpty(storedDes)) {
				saveDes(storedDes);
				SecurityStorage.removePref(context,
						"server_des");
			}
		} else {
			storedDes = decryptStored(storedDes);
		}
		return storedDes;
	}

	protected static void saveDes(String des) {
		String storedDes = des;

		Context context = AppContext.getInstance();
		storedDes = encryptStored(storedDes);
		SecurityStorage.putPref(context,
				"server_des_en", storedDes);
	}

	// One thread at a time, as getStoredDes.
	public static synchronized String getStoredToken() {
		// Same scheme as getStoredDes, with server_token_base64_en for the encrypted value and
		// server_token_base64 for the older plain one.
		String key = "server_token_base64_en";
		Context context = AppContext.getInstance();
		String storedToken = SecurityStorage.getPref(context,
				key, "");

		if (TextUtils.isEmpty(storedToken)) {
			storedToken = SecurityStorage.getPref(context,
					"server_token_base64", "");
			if (!TextUtils.isEmpty(storedToken)) {
				saveToken(storedToken);
				SecurityStorage.removePref(context,
						"server_token_base64");
			}
		} else {
			storedToken = decryptStored(storedToken);
		}
		return storedToken;
	}

	protected static void saveToken(String token) {
		String storedToken = token;
		Context context = AppContext.getInstance();
		storedToken = encryptStored(storedToken);
		SecurityStorage.putPref(context,
				"server_token_base64_en", storedToken);
	}

	/**
	 * Reverses encryptStored: it applies CryptoUtils.decode, then decrypts with the key
	 * AppInfo.getAppInfo gives, and reads the bytes as UTF-8. An empty input, or one that fails
	 * with any exception, is returned unchanged; a failure is also logged as security_ex/decrypt.
	 */
	private static String decryptStored(String input) {
		String rs = input;
		if (!TextUtils.isEmpty(rs)) {
			try {
				byte b[] = CryptoUtils.decode(rs);
				b = CryptoUtils.decrypt(
						AppInfo.getAppInfo(AppContext.getInstance()), b);
				rs = new String(b, "utf-8");
			} catch (Exception e) {
				EventLogger.logEventDetail(
						AppContext.getInstance(),
						"security_ex", "decrypt", e.toString());
				e.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * Encrypts the UTF-8 bytes with the same AppInfo key and encodes the result with
	 * CryptoUtils.encode, so decryptStored can reverse it. On any exception the input is returned
	 * unchanged after a security_ex/encrypt log.
	 */
	private static String encryptStored(String input) {
		String rs = input;
		if (!TextUtils.isEmpty(rs)) {
			try {
				byte b[] = CryptoUtils.encrypt(
						AppInfo.getAppInfo(AppContext.getInstance()),
						rs.getBytes("utf-8"));
				rs = CryptoUtils.encode(b);
			} catch (Exception e) {
				EventLogger.logEventDetail(
						AppContext.getInstance(),
						"security_ex", "encrypt", e.toString());
				e.printStackTrace();
			}
		}
		return rs;
	}
}
