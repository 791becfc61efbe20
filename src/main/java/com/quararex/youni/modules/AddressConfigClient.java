/*
 * Talks to a config server over HTTP POST, either to read a background image URL for an account or
 * to upload a config body. Both public methods go through postRequest, which appends query
 * parameters built from the current account and returns the response body only on HTTP 200. Each
 * public method then parses that body as JSON and treats a resultCode of 0 as success. Any failure
 * along the way gives null or false rather than an exception.
 */
package com.quararex.youni.modules;

import android.content.Context;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddressConfigClient {
	
	/**
	 * Returns bgImgUrl, or null when the request fails, the body is empty, resultCode is not 0 or
	 * a JSON field is missing. The context parameter is not read.
	 */
	public static String fetchBgImageUrl(Context context, String numAccount) {
		String bgUrl = null;
		byte[] postData = null;
		try {
			// If encoding fails, postData stays null and the request is sent with no body.
			postData = ("mobile=" + numAccount + "&key=ubg").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Passing a null content type makes postRequest send the body as
		// application/x-www-form-urlencoded.
		String content = postRequest("http://config.example/user/get_config.do", postData, null);
		if (content != null && content.length() != 0) {
			try {
				JSONObject json = new JSONObject(content);
				int resultCode = json.getInt("resultCode");
				if (resultCode == 0) {
					bgUrl = json.getString("bgImgUrl");
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bgUrl;
	}
	
	/**
	 * Sends body unchanged with the caller's content type, and returns true only when the server
	 * answers 200 with JSON whose resultCode is 0.
	 */
	public static boolean uploadConfig(Context context, byte[] body, String contentType) {
		boolean result = false;
		String content = postRequest("http://config.example/user/set_config.do?key=ubg", body, contentType);
		if (content != null && content.length() != 0) {
			try {
				JSONObject json = new JSONObject(content);
				int resultCode = json.getInt("resultCode");
				if (resultCode == 0) {
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns null without any network call when there is no current account, because
	 * buildQueryParams then returns null.
	 */
	private static String postRequest(String urlStr, byte[] data, String contentType) {
		String result = null;
		final String queryParams = buildQueryParams();
		if (queryParams != null) {
			// The set_config URL already holds ?key=ubg, so the parameters are joined with &,
			// giving set_config.do?key=ubg&numAccount=...; the get_config URL gets ? instead.
			if (urlStr.indexOf("?") != -1) {
				urlStr += "&" + queryParams;
			} else {
				urlStr += "?" + queryParams;
			}
			HttpURLConnection conn = null;
			BufferedOutputStream outStream = null;
			try {
				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				// With a null body no output stream is opened, and only the query string reaches
				// the server.
				if (data != null) {
					conn.setDoOutput(true);
					if (contentType != null) {
						conn.setRequestProperty("Content-Type", contentType);
					} else {
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					conn.setRequestProperty("Content-Length", String.valueOf(data.length));
					outStream = new BufferedOutputStream(conn.getOutputStream());
					outStream.write(data);
					outStream.flush();
					outStream.close();
				}
				int responseCode = conn.getResponseCode();
				// Any other status leaves result null, so callers see the same outcome as a
				// network error.
				if (responseCode == 200) {
					InputStream inStream = conn.getInputStream();
					result = readStream(inStream);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the stream when an exception was thrown before the close inside the try
				// block.
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return result;
	}
	
	/**
	 * Joins lines with no separator, so line breaks in the body are dropped; returns null on a
	 * read error.
	 */
	private static String readStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream), 1024);
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * crc is the MD5 of the plain account followed by the decoded app label text, and t adds the
	 * current time in milliseconds, so each request URL differs.
	 */
	private static String buildQueryParams() {
		String numAccount = AccountUtils.getNumAccount();
		if (numAccount == null || numAccount.length() == 0) {
			return null;
		}
		String ha = hashAccount(numAccount);
		String appId;
		try {
			appId = new String(AppInfo.getAppLabel(AppContext.getInstance()), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			// On an encoding failure, the crc input is the account alone.
			appId = "";
		}
		String temp = numAccount + appId;
		String crc = Md5Util.md5(temp);
		StringBuilder params = new StringBuilder();
		params.append("numAccount=").append(ha).append("&");
		params.append("crc=").append(crc).append("&");
		params.append("t=").append(System.currentTimeMillis());
		return params.toString();
	}
	
	/**
	 * Passes the app label bytes and the UTF-8 account bytes to CryptoUtils.encrypt, then turns
	 * the result into a string with CryptoUtils.encode; returns an empty string if encoding fails.
	 */
	private static String hashAccount(String numAccount) {
		String hash;
		try {
			hash = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			hash = "";
		}
		return hash;
	}

}
