/*
 * Talks to the security server by posting forms and reading JSON replies whose "success" field
 * decides between a payload and an "error" code. fetchDes sends the device id and phone number,
 * RSA-encrypted with the server's public key, together with the client public key. The server
 * answers with a DES key that the client private key decrypts, and the key is stored. fetchToken
 * then gets a ticket decrypted with that DES key and saves the ticket and device id, joined and
 * encrypted, as the token. fetchServerPublicKey, fetchDes and fetchTicket return the value already
 * stored when an exchange gives no new one.
 */
package com.quararex.youni.security;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.login2.LoginManager;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.crypto.RsaCipher;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class SecurityTunnel {

	private static String serverUrl = "http://secure.service.example/tunnel";

	/**
	 * Posts the stored key version (default "0.0.0"). It returns the stored key unless the reply
	 * has success "true" and a cas_public_key, which is then Base64-decoded, stored and returned,
	 * with is_first_get_server_public_key set to "true".
	 */
	private static String fetchServerPublicKey(Context context) {
		String keyStr = SecurityStorage.getPref(context,
				"server_public_key", "");
		String version = SecurityStorage.getPref(context,
				"server_public_key_version", "0.0.0");

		String url = (new StringBuilder()).append(serverUrl)
				.append("/get_pubkey").toString();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pubKeyVersion", version);
		params.put("v", "1.0.0");

		String returnStr = HttpUtils.postForm(context, url,
				params);

		if (!TextUtils.isEmpty(returnStr)) {
			try {
				JSONObject json = new JSONObject(returnStr);
				// getString throws JSONException for a missing field, and the catch below turns
				// that into returning the stored key.
				String success = json.getString("success");
				if ("true".equalsIgnoreCase(success)) {
					String encodedKey = json.getString("cas_public_key");
					if (encodedKey != null) {
						byte decodedKey[] = Base64.decodeBase64(encodedKey.getBytes());
						keyStr = new String(decodedKey);
						SecurityStorage
								.putPref(context,
										"server_public_key",
										keyStr);
						SecurityStorage.putPref(context,
								"is_first_get_server_public_key",
								"true");
					}
				} else {
					json.getString("error");
				}
			} catch (JSONException e) {
			}
		}
		return keyStr;
	}

	/**
	 * Returns the stored DES unless the server sends a new one that decrypts. With fastlogin true,
	 * each path from here reports login feedback exactly once: the early return, an empty reply,
	 * or a parsed reply.
	 */
	protected static String fetchDes(Context context,
			String sessionId, int loginType, boolean woa, boolean fastlogin) {
		String des = SecurityManager.getStoredDes();
		String serverPublicKeyVersion = SecurityStorage.getPref(context,
				"server_public_key_version", "0.0.0");
		String clientPublicKey = SecurityStorage.getPref(context,
				"security_client_public_key", "");
		// Missing client keys are created on first use, and the public key is then read again.
		if (clientPublicKey.equalsIgnoreCase("")) {
			SecurityStorage.generateClientKeys(context);
			clientPublicKey = SecurityStorage.getPref(context,
					"security_client_public_key", "");
		}
		clientPublicKey = SecurityStorage.getPref(context,
				"security_client_public_key", clientPublicKey);

		TelephonyManager telMag = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String ime = telMag.getDeviceId();
		
		String phoneNumber = AccountUtils.getSelfPhoneNumber();

		String url = (new StringBuilder()).append(serverUrl)
				.append("/get_des").toString();
		// A WOA request goes to /get_des; any other request goes to /get_secure_des.
		if (!woa)
			url = (new StringBuilder()).append(serverUrl)
					.append("/get_secure_des").toString();

		JSONObject userInfoJson = new JSONObject();
		try {
			userInfoJson.put("ime", ime);
			userInfoJson.put("phone", phoneNumber);
		} catch (JSONException e) {
		}
		String userInfo = userInfoJson.toString();

		String serverPublicKey = SecurityStorage.getPref(
				context, "server_public_key", "");
		// With no server key stored, one is fetched. If that also fails, nothing is posted and the
		// stored DES is returned, after a failed-login report for fast login.
		if (TextUtils.isEmpty(serverPublicKey)) {
			serverPublicKey = fetchServerPublicKey(context);
			if (TextUtils.isEmpty(serverPublicKey)) {
				if (fastlogin) {
					LoginManager.onLoginFeedback(context,
							false, loginType, null);
				}
				return des;
			}
		}

		String encryptedUserInfo = RsaCipher
				.encrypt(userInfo, serverPublicKey);
		String encryptedClientPublicKey = RsaCipher
				.encrypt(clientPublicKey, serverPublicKey);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("v", "1.0.0");
		params.put("userinfo", encryptedUserInfo);
		params.put("spkv", serverPublicKeyVersion);
		params.put("cpkey", encryptedClientPublicKey);
		// sessionId is null on the WOA path, and oldDes is "" when no DES has been stored yet.
		params.put("sessionId", sessionId);
		params.put("oldDes", des);
		if (woa) {
			params.put("woaVersion", "1.0");
		}

		String returnStr = HttpUtils.postForm(context, url,
				params);

		if (!TextUtils.isEmpty(returnStr)) {
			// the login is reported as failed only for server error 103
			boolean notifySuccess = true;
			String woaToken = null;
			try {
				JSONObject json = new JSONObject(returnStr);
				String success = json.getString("success");
				if ("true".equalsIgnoreCase(success)) {
					// The optional woa_token is only passed on to the fast-login success feedback.
					if (json.has("woa_token"))
						woaToken = json.getString("woa_token");
					String enDes = json.getString("cas_des");
					if (enDes != null) {
						// cas_des arrives as Base64 of RSA-encrypted bytes and is decrypted with
						// the stored client private key.
						byte enDesEncode[] = Base64.decodeBase64(enDes.getBytes());
						String clientPrivateKey = SecurityStorage
								.getPref(context,
										"security_client_private_key", "");
						if (clientPrivateKey.equalsIgnoreCase("")) {
							SecurityStorage
									.generateClientKeys(context);
							clientPrivateKey = SecurityStorage
									.getPref(context,
											"security_client_private_key", "");
						}
						String newDes = RsaCipher
								.decrypt(
										enDesEncode,
										SecurityStorage.getPref(
												context,
												"security_client_private_key",
												clientPrivateKey));
						if (newDes != null) {
							des = newDes;
							SecurityManager.saveDes(des);
							// Time of the new DES, written as milliseconds since the epoch in
							// decimal text.
							SecurityStorage.putPref(context,
									"server_des_last_time",
									Long.toString((new Date()).getTime()));
						}
					}
				} else {
					String error = json.getString("error");
					// Error 101 and every unlisted code refetch the server public key, and fast
					// login still reports success; for example "102" refetches and reports success
					// with a null woa token. Only 103 reports failure.
					if ("101".equalsIgnoreCase(error)) {
						fetchServerPublicKey(context);
					} else if ("103".equalsIgnoreCase(error)) {
						notifySuccess = false;
					} else {
						fetchServerPublicKey(context);
					}
				}
			} catch (JSONException e) {
			}
			// A reply that fails to parse keeps notifySuccess true, so fast login reports success
			// in that case too.
			if (fastlogin) {
				if (notifySuccess) {
					LoginManager.onLoginFeedback(context,
							true, loginType, woaToken);
				} else {
					LoginManager.onLoginFeedback(context,
							false, loginType, null);
				}
			}
		} else {
			EventLogger.logEventDetail(context, "security_get_des",
					null, (new StringBuilder())
							.append("returnStr=").append(returnStr)
							.toString());
			if (fastlogin) {
				LoginManager.onLoginFeedback(context,
						false, loginType, null);
			}
		}
		return des;
	}

	/**
	 * Returns the stored ticket unless the server sends one that decrypts with the stored DES key.
	 * The phone number is sent as Base64. A new ticket is stored along with its time in
	 * milliseconds.
	 */
	private static String fetchTicket(Context context) {
		String ticket = SecurityStorage.getPref(context,
				"server_ticket", "");
		String phoneNumber = AccountUtils.getSelfPhoneNumber();
		String url = (new StringBuilder()).append(serverUrl)
				.append("/get_ticket").toString();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("v", "1.0.0");
		params.put("phone",
				new String(Base64.encodeBase64(phoneNumber
						.getBytes())));
		String returnStr = HttpUtils.postForm(context, url,
				params);
		if (!TextUtils.isEmpty(returnStr)) {
			boolean isDesError = false;
			try {
				JSONObject json = new JSONObject(returnStr);
				String success = json.getString("success");
				if ("true".equalsIgnoreCase(success)) {
					String encodedTicket = json.getString("cas_ticket");
					if (encodedTicket != null) {
						String _ticket = DesCipher
								.decryptToString(encodedTicket.getBytes(),
										SecurityManager.getStoredDes());
						if (_ticket != null) {
							ticket = _ticket;
							SecurityStorage.putPref(context, "server_ticket",
									ticket);
							SecurityStorage.putPref(context,
									"server_ticket_last_time",
									Long.toString(System.currentTimeMillis()));
							isDesError = false;
						}
					}
				} else {
					String error = json.getString("error");
					// Only bad_des and the exceptions caught below mark the DES key as bad; every
					// other error keeps the stored ticket.
					if ("bad_des".equalsIgnoreCase(error)) {
						isDesError = true;
					} else if ("tunnel_validate_error".equalsIgnoreCase(error)) {
						isDesError = false;
					} else {
						isDesError = false;
					}
				}
			} catch (JSONException e) {
			} catch (Exception e) {
				// a ticket that cannot be decrypted or stored needs a new DES key
				isDesError = true;
			}
			if (isDesError) {
				// Starts a new DES request from this thread, with no token request following
				// because loggingIn becomes false; the ticket returned is still the old one.
				SecurityManager.getInstance().handleWoaVersion(false);
			}
		} else {
			EventLogger.logEventDetail(context, "security_get_token",
					null, (new StringBuilder())
							.append("ticket returnStr=").append(returnStr)
							.toString());
		}
		return ticket;
	}

	/**
	 * Needs a non-empty ticket and a stored DES key; otherwise it returns null. The token is the
	 * ticket, "_" and the device id, encrypted with DesCipher: ticket "T1" and device id "D9" give
	 * "T1_D9" before encryption. A non-null result is saved through SecurityManager.saveToken.
	 */
	protected static String fetchToken(Context context,
			boolean ignoreInterval) {
		String token = null;
		SecurityManager.getStoredToken();
		String ticket = SecurityStorage.getPref(context,
				"server_ticket", "");
		ticket = fetchTicket(context);
		// fetchTicket falls back to the stored ticket, so an empty string here means none was ever
		// received.
		if (!ticket.equalsIgnoreCase("")) {
			String aeskey = SecurityManager.getStoredDes();
			if (!TextUtils.isEmpty(aeskey)) {
				TelephonyManager telMag = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String ime = telMag.getDeviceId();
				token = (new StringBuilder()).append(ticket).append("_")
						.append(ime).toString();
				try {
					token = DesCipher.encryptString(
							token, aeskey);
					if (token != null) {
						SecurityManager.saveToken(token);
					}
				} catch (Exception e) {
				}
			}
		}
		return token;
	}

}
