/*
 * Wraps three calls to the cash-code web service: requesting one code for a single receiver,
 * requesting codes for many receivers at once, and expanding a received code back into its
 * transfer details. Every call follows the same path. It needs the user's own mobile number and a
 * stored DES key, puts the signed number and the cached token into the URL, DES-encrypts the JSON
 * body with that key and posts it, then reads a plain JSON reply whose errorCode must be 0. Each
 * method returns null rather than throwing when a precondition is missing, the reply is empty or
 * non-zero, or any exception occurs.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CashCodeApi {

	/**
	 * Returns the cashCode from the reply, or null. MoneyTransfer treats null as an unsent
	 * transfer, and retrySend later calls this again with the stored fields.
	 */
	public static String requestCashCode(Context context, String sender, String amount, int cashId, int cashType,
			String words, String receiver, String tradeSerial) {
		String ret = null;

		String mobile = SendMoneyHelper.getSelfMobileNumber();
		if (!TextUtils.isEmpty(mobile)) {
			String token = SecurityManager.getInstance().getCachedToken();
			String des = SecurityManager.getStoredDes();
			// Without a stored key the body cannot be encrypted, so no request is made and null is
			// returned.
			if (!TextUtils.isEmpty(des)) {
				String url = "http://cash.example/mcode/get.json?phone=" + HttpUtils.buildSignature(mobile)
						+ "&token=" + token + "";

				JSONObject body = new JSONObject();
				try {
					body.put("sender", sender);
					body.put("amount", amount);
					body.put("cashId", cashId);
					body.put("cashType", cashType);
					body.put("words", words);

					// The receiver is sent without its country code, as are the receivers in the
					// batch request.
					body.put("receiver", AccountUtils.stripCountryCode(receiver));
					body.put("tradeSerial", tradeSerial);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					String cropped = HttpUtils.postBytes(context, url,
							DesCipher.encryptString(body.toString(), des).getBytes());
					if (!TextUtils.isEmpty(cropped)) {
						JSONObject data = new JSONObject(cropped);
						// getInt throws if errorCode is absent, and the outer catch turns that
						// into a null result.
						if (data.getInt("errorCode") == 0) {
							ret = data.getString("cashCode");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * tradeSerials maps each receiver number to its trade serial. The result maps the reply's
	 * phone field to its cash code, so its keys take whatever form the server returns.
	 */
	public static HashMap<String, String> requestBatchCashCodes(Context context, String sender, String amount,
			int cashId, int cashType, String words, HashMap<String, String> tradeSerials) {
		HashMap<String, String> ret = null;

		String mobile = SendMoneyHelper.getSelfMobileNumber();
		if (!TextUtils.isEmpty(mobile)) {
			String token = SecurityManager.getInstance().getCachedToken();
			String des = SecurityManager.getStoredDes();
			if (!TextUtils.isEmpty(des)) {
				String url = "http://cash.example/mcode/batch-get.json?phone=" + HttpUtils.buildSignature(mobile)
						+ "&token=" + token + "";

				JSONObject body = new JSONObject();
				try {
					body.put("sender", sender);
					body.put("amount", amount);
					body.put("cashId", cashId);
					body.put("cashType", cashType);
					body.put("words", words);

					JSONArray data = new JSONArray();
					// Each map entry becomes one object holding receiver and tradeSerial in the
					// data array, in the map's iteration order.
					Iterator<Map.Entry<String, String>> it = tradeSerials.entrySet().iterator();
					while (it.hasNext()) {
						JSONObject record = new JSONObject();
						Map.Entry<String, String> set = it.next();
						record.put("receiver", AccountUtils.stripCountryCode(set.getKey()));
						record.put("tradeSerial", set.getValue());
						data.put(record);
					}
					body.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					String cropped = HttpUtils.postBytes(context, url,
							DesCipher.encryptString(body.toString(), des).getBytes());
					if (!TextUtils.isEmpty(cropped)) {
						JSONObject data = new JSONObject(cropped);
						if (data.getInt("errorCode") == 0) {
							JSONArray array = data.getJSONArray("cashCodes");
							if (array != null) {
								ret = new HashMap<String, String>(array.length());
								for (int i = 0; i < array.length(); ++i) {
									JSONObject record = array.getJSONObject(i);
									ret.put(record.getString("phone"), record.getString("cashCode"));
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Resetting here drops a partly filled map when a later record fails to parse,
					// so callers get either every returned code or null.
					ret = null;
				}
			}
		}

		return ret;
	}

	/**
	 * Rebuilds a transfer record from a received code. The record's content is the code itself,
	 * matching how sent records are keyed once their code arrives.
	 */
	public static MoneyMsgRecord expandCashCode(Context context, String code) {
		MoneyMsgRecord ret = null;

		String mobile = SendMoneyHelper.getSelfMobileNumber();
		if (!TextUtils.isEmpty(mobile)) {
			String token = SecurityManager.getInstance().getCachedToken();
			String des = SecurityManager.getStoredDes();
			if (!TextUtils.isEmpty(des)) {
				String url = "http://cash.example/mcode/expand.json?phone=" + HttpUtils.buildSignature(mobile)
						+ "&token=" + token + "";

				JSONObject body = new JSONObject();
				try {
					body.put("cashCode", code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					String cropped = HttpUtils.postBytes(context, url,
							DesCipher.encryptString(body.toString(), des).getBytes());
					if (!TextUtils.isEmpty(cropped)) {
						JSONObject data = new JSONObject(cropped);
						if (data.getInt("errorCode") == 0) {
							// cashInfo is itself a DES-encrypted string inside the reply, and it
							// is decrypted with the same key that encrypted the request.
							cropped = data.getString("cashInfo");
							cropped = DesCipher.decryptToString(cropped.getBytes(), des);

							JSONObject cashInfo = new JSONObject(cropped);
							MoneyMsgRecord record = new MoneyMsgRecord();
							record.senderNumber = cashInfo.getString("sender");
							record.receiverNumber = cashInfo.getString("receiver");
							record.amountText = cashInfo.getString("amount");
							record.serial = cashInfo.getString("tradeSerial");
							record.cashId = cashInfo.getInt("cashId");

							// cashType and words are optional in the reply; when they are missing,
							// the record keeps the values MoneyMsgRecord starts with.
							if (cashInfo.has("cashType")) {
								record.kind = cashInfo.getInt("cashType");
							}
							if (cashInfo.has("words")) {
								record.payload = cashInfo.getString("words");
							}
							record.content = code;

							ret = record;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
}
