/*
 * Fetches the chat wallpaper list from the server at most once a day, and downloads single images.
 * queryWallpapers sends an encrypted form POST and parses the JSON reply into BackPictureInfo
 * entries whose local file names carry the id and a timestamp. Cached entries that match keep
 * their stored timestamp, so their file names stay the same. It then saves the list through
 * WallpaperStore and records the server and local query times in the default shared preferences.
 * downloadFile fetches one image into memory and writes it to the given path.
 */
package com.quararex.youni.modules.backpicture;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.topbackground.TopBackgroundStorage;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天背景远程交互
 */
public class WallpaperRemote {
	private static final String TAG = WallpaperRemote.class.getSimpleName();

	/**
	 * 查询所有的屏幕背景信息
	 * 距上次成功查询不足一天时返回null；
	 * 否则查询服务器上的背景并保存
	 * @param context
	 * @param screenWidth
	 * @param screenHeight
	 * @return
	 */
	public static BackPictureInfo[] queryWallpapers(Context context, int screenWidth, int screenHeight) {
		// Stays null when the last successful query is less than a day old, so callers must then
		// use the list that WallpaperStore already holds.
		BackPictureInfo[] result = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long serverTimestamp = prefs.getLong("wallpaper_query_result_server_time", -1);//获取服务器时间戳
		long lastQueryTime = prefs.getLong("wallpaper_query_result_local_time", -1);//获取上次查询的本地时间
		// -1 means no query has succeeded yet. The window is 86,400,000 ms. Math.abs also forces a
		// refresh when the device clock has been set back by a day or more from the stored time.
		if (lastQueryTime == -1 || Math.abs(System.currentTimeMillis() - lastQueryTime) >= 1 * 24 * 60 * 60 * 1000) {
			String phoneNum = AccountUtils.getSelfPhoneNumber();//获取手机号码
			String numAccount = AccountUtils.getNumAccount();//获取账号
			// Empty strings are sent when the phone number or account is unknown, so the request
			// still goes out.
			String encPhone = "";
			String encAccount = "";
			//对号码及账号进行加密
			if (!TextUtils.isEmpty(phoneNum)) {
				encPhone = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), phoneNum.getBytes()));
			}
			if (!TextUtils.isEmpty(numAccount)) {
				encAccount = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes()));
			}
			// The encoded account is sent twice: in the query string here and in the form body
			// below.
			HttpPost httpPost = new HttpPost("http://scene.apps.wallpaper.example/scene/list?numAccount=" + encAccount);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("v", "0.0.2"));//版本
			nameValuePairs.add(new BasicNameValuePair("phone", encPhone));//手机号码
			nameValuePairs.add(new BasicNameValuePair("numAccount", encAccount));//账号
			// Sends the timestamp from the last successful reply, or an empty value when none has
			// been stored.
			if (serverTimestamp != -1) {
				nameValuePairs.add(new BasicNameValuePair("t", serverTimestamp + ""));//如果有,添加服务器时间戳
			} else {
				nameValuePairs.add(new BasicNameValuePair("t", ""));
			}
			// Sent as width-height, e.g. 1080 and 1920 give "1080-1920".
			nameValuePairs.add(new BasicNameValuePair("resolution", screenWidth + "-" + screenHeight));//分辨率
			nameValuePairs.add(new BasicNameValuePair("os", "0"));
			nameValuePairs.add(new BasicNameValuePair("resourceType", "0"));//资源类型
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient client = new DefaultHttpClient(httpParams);
			// Becomes true only when resultCode is "0" and every entry parses. It gates the
			// preference update, so after a failure the next call queries again instead of waiting
			// a day.
			boolean succ = false;
			BackPictureInfo[] backPictureInfos = null;
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = client.execute(httpPost, new BasicHttpContext());
				response.getStatusLine().getStatusCode();
				String responseText = EntityUtils.toString(response.getEntity());//获取response数据
				ArrayList<BackPictureInfo> infos = new ArrayList<BackPictureInfo>();
				try {
					JSONObject jsonResponse = new JSONObject(responseText);
					// pathPrefix and timestamp are read before resultCode is checked. If either
					// key is missing, a JSON exception is thrown and the reply is treated as a
					// failed parse.
					String pathPrefix = jsonResponse.getString("pathPrefix");
					serverTimestamp = jsonResponse.getLong("timestamp");
					if ("0".equals(jsonResponse.getString("resultCode"))) {//成功了
						JSONArray jsonArray = jsonResponse.getJSONArray("result");
						int length = jsonArray.length();
						BackPictureInfo[] infoArray = WallpaperStore.readPictureList();//获取缓存中的聊天背景
						for (int i = 0; i < length; i++) {
							JSONObject object = (JSONObject) jsonArray.get(i);
							BackPictureInfo entry = new BackPictureInfo();
							entry.source = BackPictureInfo.ImageSource.SERVER;
							entry.serverId = object.getInt("id");//聊天背景id
							String suffix1 = object.getString("bigImgName");//大图
							// URLs are plain concatenation: prefix "p/" and name "12.jpg" give
							// "p/12.jpg".
							entry.serverOriginalUrl = pathPrefix + suffix1;
							entry.serverOrder = object.getInt("order");//顺序
							entry.serverStatus = object.getInt("status");//状态
							String suffix2 = object.getString("smallImgName");
							entry.serverThumbUrl = pathPrefix + suffix2;//小图
							entry.serverTimestamp = serverTimestamp;
							entry.screenWidth = screenWidth;
							entry.screenHeight = screenHeight;
							// With id 12 and timestamp 500 the names are 12_500_thumb.jpg and
							// 12_500_original.jpg under WallpaperDir.wallpaperDir, so a new server
							// timestamp gives new file paths.
							entry.localThumbPath = WallpaperDir.wallpaperDir + File.separator + entry.serverId + "_" + entry.serverTimestamp + "_thumb.jpg";
							entry.localOriginalPath = WallpaperDir.wallpaperDir + File.separator + entry.serverId + "_" + entry.serverTimestamp + "_original.jpg";
							if (infoArray != null && infoArray.length > 0) {
								int j = infoArray.length;
								for (int k = 0; k < j; k++) {
									BackPictureInfo cur = infoArray[k];
									// A cached entry with the same id and screen size keeps its
									// older timestamp and paths. When the server status is 1, the
									// new timestamp and its new paths are kept instead.
									if (entry.serverId == cur.serverId && entry.screenWidth == cur.screenWidth &&
											entry.screenHeight == cur.screenHeight && entry.serverStatus != 1) {//状态不为1时沿用缓存中的时间戳和路径
										entry.serverTimestamp = cur.serverTimestamp;
										entry.localThumbPath = WallpaperDir.wallpaperDir + File.separator + entry.serverId + "_" + entry.serverTimestamp + "_thumb.jpg";
										entry.localOriginalPath = WallpaperDir.wallpaperDir + File.separator + entry.serverId + "_" + entry.serverTimestamp + "_original.jpg";
										break;
									}
								}

							}
							infos.add(entry);
						}
						succ = true;
					}
				} catch (Exception e) {
					succ = false;
					infos.clear();
					e.printStackTrace();
				}
				// When the reply succeeds but its result array is empty, the method returns null
				// and the stored list stays as it was. succ still records the query time.
				if (infos.size() > 0) {
					backPictureInfos = new BackPictureInfo[infos.size()];
					backPictureInfos = infos.toArray(backPictureInfos);
					WallpaperStore.savePictureList(backPictureInfos);
				} else {
					backPictureInfos = null;
				}
			} catch (Exception ioE) {
				ioE.printStackTrace();
			}
			if (succ) { //保存在Preference中
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("wallpaper_query_result_server_time", serverTimestamp);
				editor.putLong("wallpaper_query_result_local_time", System.currentTimeMillis());
				editor.commit();
			}
			result = backPictureInfos;
		}
		return result;
	}

	/**
	 * Buffers the whole body in memory before creating the file, so a failed network read leaves
	 * destPath untouched. Missing parent directories are created, and IOExceptions are wrapped in
	 * a plain Exception.
	 */
	public static void downloadFile(String urlstr, String destPath) throws Exception {
		HttpURLConnection httpConn = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		String numAccount = AccountUtils.getNumAccount();
		String encAccount = "";
		if (!TextUtils.isEmpty(numAccount)) {
			encAccount = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes()));
		}
		try {
			// The parameter is appended after "?", so urlstr must not already contain a query
			// string.
			URL url = new URL(urlstr + "?numAccount=" + encAccount);//目标图片的url,加上后面的参数
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			bis = new BufferedInputStream(httpConn.getInputStream());
			bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = bis.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			byte[] result = bos.toByteArray();
			File destFile = new File(destPath);
			destFile.getParentFile().mkdirs();
			fos = new FileOutputStream(destFile);
			fos.write(result);
		} catch (IOException ioe) {
			throw new Exception(ioe);
		} finally {
			// Each close sits in its own try with the error swallowed, so one failing close
			// neither skips the others nor hides the original exception.
			if (httpConn != null) {
				httpConn.disconnect();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
