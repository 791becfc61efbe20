package com.jalbedor.adsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
	/**
	 * Constants are all true, so every level is always written to the system log.
	 */
	public static final boolean VDBG = true;
	public static final boolean DDBG = true;
	public static final boolean IDBG = true;
	public static final boolean WDBG = true;
	public static final boolean EDBG = true;
	
	public static final String ADTAG = "AD_LOG_TAG";
	
	public static void v(String tag, String msg) {
		if (VDBG) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (DDBG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (IDBG) {
			android.util.Log.i(tag, msg);
		}

	}

	public static void w(String tag, String msg) {
		if (WDBG) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (EDBG) {
			android.util.Log.e(tag, msg);
		}
	}
	
	/**
     * 用于广告信息显示层的日志
     */
	public static final String LOG_INIT = "Init";
	public static final String LOG_WEB_LOAD_URL = "Web_Load_URL";
	public static final String LOG_DOWNLOAD_START = "DownloadStart";
	public static final String LOG_DOWNLOAD_FINISHED = "DownloadFinished";
	public static final String LOG_INSTALL_START = "InstallStart";
	public static final String LOG_INSTALL_FINISHED = "InstallFinished";
	public static final String LOG_POP_UP_WEB_LOAD_URL = "Pop_Up_Web_Load_URL";
	public static final String LOG_CLICK = "Click";
	public static final String LOG_CLOSE_BANNER = "close_banner";
	
	/**
	 * 日志发送服务器
	 * @param context
	 * @param logtype
	 * @param logdetail
	 */
	public static void sendLog(final Context context,final String logtype,final String logdetail){
		// A null context or empty type sends nothing.
		if(context == null || TextUtils.isEmpty(logtype)){
			return ;
		}
		final JSONObject json = new JSONObject();
		try {
			json.put("LogType", logtype);
			if(!TextUtils.isEmpty(logdetail)){
				json.put("LogDetail", logdetail);
			}
			// Optional fields are added only when non-empty so the server receives no empty keys.
			if(!TextUtils.isEmpty(Util.expandDataOne)){
				json.put("expandDataOne", Util.expandDataOne);
			}
			if(!TextUtils.isEmpty(Util.expandDataTwo)){
				json.put("expandDataTwo", Util.expandDataTwo);
			}
			String packagename = Util.getPackageName(context);
			json.put("packagename", packagename);
			String vCode = Util.getClientVersionCode(context);
			json.put("vCode", vCode);
			String vName = Util.getClientVersionDescription(context);
			json.put("vName", vName);
			String MAC = Util.getMACAddress(context);
			json.put("MAC", MAC);
			String IMEI = Util.getIMEI(context);
			json.put("IMEI", IMEI);
			String IMSI = Util.getIMSI(context);
			json.put("IMSI", IMSI);
			String brand = Util.getDeviceBrand();
			json.put("brand", brand);
			String model = Util.getDeviceModel();
			json.put("model", model);
			String manufacturer = Util.getDeviceManufacturer();
			json.put("manufacturer", manufacturer);
			String version = Util.getVersionString();
			json.put("androidVersion", version);
			String language = Util.getClientLanguage();
			json.put("language", language);
			String resolution = Util.getClientResolution(context);
			json.put("resolution", resolution);
			String density = Util.getClientDensity(context);
			json.put("density", density);
			String netWork = Util.getConnectionType(context);
			json.put("netWork", netWork);
			if(Util.APP_KEY != null){
				json.put("appKey", Util.APP_KEY);
			}
			json.put("sdkVersion", 3);
			
			// Encryption and the HTTP post run on a new thread because network calls must not
			// block the caller's thread; failures there are only printed.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// The payload is the UTF-8 JSON, encrypted, then hex-encoded, so each byte
						// becomes two characters.
						byte[] encryptXMLData = Util.encryptInternal("KEY_HERE", json.toString().getBytes("utf-8"));
						final String requestJson = Util.toHexString(encryptXMLData);
						sendLogHTTPRequest(context, requestJson);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			t.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 执行发送日志操作
	 * @param context
	 * @param requestJson
	 */
	public static void sendLogHTTPRequest(Context context,String requestJson) {
		DefaultHttpClient client = new DefaultHttpClient();
		// Both timeouts are 10000 ms, so a dead server holds the thread for at most about 10
		// seconds per phase.
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);//读取超时
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);//连接超时
		
		String u2 = Util.getDefaultUserAgentString(context);
		if(Util.APP_KEY != null){
			// The app key, when set, is appended after "||" so the server can split it from the
			// user agent.
			u2 = u2 + "||"+Util.APP_KEY;
		}
		HttpProtocolParams.setUserAgent(client.getParams(), u2);
		
		HttpPost httpPost = new HttpPost(URLUtils.serverUrl("http://log.adsdk.example/log.aspx"));
		List<NameValuePair> params;
		try {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("requestJson", requestJson));
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = client.execute(httpPost);
			// The status code is read but not checked; every outcome is ignored.
			response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
