/*
 * Sends usage statistics and click logs to a stats server. buildZipClickUrl passes the device id
 * and the phone number through CryptoUtils and puts them in the query string of a fixed URL.
 * uploadStatistics encodes a query with ViewUtils.encodePayload and posts it with postRequest.
 * When the JSON reply has returnCode "1", it clears the local store that matches the stat type and
 * marks the day as uploaded. postRequest makes a POST and returns the reply body as text, or null,
 * and createTrustManagers supplies the certificate checks for HTTPS.
 */
package com.quararex.youni.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatsUploader {
	// Builds the click-log URL carrying the encrypted device id and phone number
	public static String buildZipClickUrl(Context context, int action) {
		// A missing TelephonyManager or a null device id leaves imei empty, so the parameter is
		// still sent.
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "";
		if (mTelephonyMgr != null) {
			imei = mTelephonyMgr.getDeviceId();
			if (imei == null) {
				imei = "";
			}
		}
		// If getBytes threw, the catch only logs and imei keeps the plain id.
		try {
			imei = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext
					.getInstance()), imei.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A null number becomes empty and then goes through the same encryption as any other
		// value.
		String phone = AccountUtils.getSelfPhoneNumber();
		if (phone == null) {
			phone = "";
		}
		try {
			phone = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext
					.getInstance()), phone.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		// The encoded values are appended as they are, with the action number as the type
		// parameter.
		sb.append("https://log.stats.example/iClick/zipClick").append("?imei=")
				.append(imei).append("&phone=").append(phone).append("&type=")
				.append(action);

		return sb.toString();
	}
    public static boolean uploadStatistics(Context context, String url, String query, String statType) {
        // A null or empty query returns false before any network or encoding work.
        if (query == null || "".equals(query)) {
            return false;
        }
        ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no default network is active; this check does not
        // test whether the network is connected.
        if (networkinfo == null) {
            return false;
        }
        byte[] payload;
        try {
            // Any failure while encoding the payload ends the upload with false, and nothing is
            // sent.
            payload = ViewUtils.encodePayload(query.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String response = postRequest(context, url, payload);
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        String returnCode;
        try {
            // A reply that is not a JSON object or has no returnCode leaves returnCode null, which
            // leads to false.
            returnCode = new JSONObject(response).getString("returnCode");
        } catch (JSONException e) {
            e.printStackTrace();
            returnCode = null;
        }
        if (returnCode != null) {
            // Only "1" counts as success; any other code returns false and leaves the local data
            // untouched.
            if (returnCode.equals("1")) {
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Style 2 is DateFormat.MEDIUM in the default locale, so the flag keys below hold
                // one entry per calendar day in that locale's format.
                String today = DateFormat.getDateInstance(2).format(new Date());
                if ("statistics".equalsIgnoreCase(statType)) {
                    SharedPreferences.Editor statsEditor = context
                            .getApplicationContext()
                            .getSharedPreferences("Statistics",
                                    Context.MODE_PRIVATE).edit();
                    // commit writes synchronously, so the store is empty before the day is flagged
                    // and true is returned.
                    statsEditor.clear();
                    statsEditor.commit();
                    sharedpreferences.edit().putBoolean("upload" + today, true).commit();
                    return true;
                }
                if ("younicount".equalsIgnoreCase(statType)) {
                    AppContext.removePreference("message_count_stat_pref");
                    return true;
                }
                if ("bstatistics".equalsIgnoreCase(statType)) {
                    SharedPreferences.Editor bStatsEditor = context
                            .getApplicationContext()
                            .getSharedPreferences("BStatistics",
                                    Context.MODE_PRIVATE).edit();
                    bStatsEditor.clear();
                    bStatsEditor.commit();
                    sharedpreferences.edit().putBoolean("uploadBStatistics" + today, true).commit();
                    return true;
                }
                else {
                    // Any other statType, including null, reports success without touching local
                    // data.
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String postRequest(Context context, String url, byte[] post) {
        // Starting at 0, a failed attempt returns null at once, so exactly one attempt is made.
        int retries = 0; // number of further attempts after a failed request
        InputStream is = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        while (true) {
            try {
                // The scheme test below reads the url argument, while the connection is opened to
                // HttpUtils.serverUrl(url).
                conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
                if (url.startsWith("https://")) {
                    // Any failure while building the TLS context is caught and ignored, and the
                    // connection keeps its default socket factory.
                    try {
                        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                        // A null certificate name selects the platform's default trust store.
                        TrustManager[] trustmanager = createTrustManagers(context, null);
                        SSLContext sslcontext = SSLContext.getInstance("TLS");
                        sslcontext.init(null, trustmanager, new SecureRandom());
                        httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
                    } catch (Exception e) {
                    }
                }

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", String
                        .valueOf(post.length));
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                os = conn.getOutputStream();
                os.write(post);
                os.flush();

                is = conn.getInputStream();
                byte[] readBuffer = new byte[4096];
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();

                int read;
                // Reads until the end of the stream and collects the whole body in memory before
                // decoding it as UTF-8.
                while ((read = is.read(readBuffer)) > 0) {
                    responseBytes.write(readBuffer, 0, read);
                }

                return new String(responseBytes.toByteArray(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs after the return above, so the connection is
                // disconnected and both streams closed on success as well as on failure.
                if (conn != null)
                    conn.disconnect();
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ioexception1) {
                        ioexception1.printStackTrace();
                    }
            }
            if (retries <= 0) {
                return null;
            }
            retries--;
        }
    }

    private static TrustManager[] createTrustManagers(Context context, String cert) throws Exception {
        // TrustManagerFactory.init with a null KeyStore uses the platform's default trusted CAs.
        if (cert == null) {
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultFactory.init((KeyStore) null);
            return defaultFactory.getTrustManagers();
        }
        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
        // Otherwise cert names an asset holding one X.509 certificate; the stream is closed even
        // if parsing fails.
        InputStream inputstream = context.getAssets().open(cert);
        Certificate certificate;
        try {
            certificate = certificatefactory.generateCertificate(inputstream);
        } finally {
            inputstream.close();
        }
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, so the asset certificate, stored under the
        // alias ca, is the only trust anchor.
        keystore.load(null, null);
        keystore.setCertificateEntry("ca", certificate);
        TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustmanagerfactory.init(keystore);
        return trustmanagerfactory.getTrustManagers();
    }

}
