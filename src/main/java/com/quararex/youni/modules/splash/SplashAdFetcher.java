/*
 * Asks the banner service for the current splash ad and, when there is one, downloads its image
 * and records it in the splash_setting preferences that SplashActivity reads. fetch posts the
 * encoded account and phone, the screen size and the last query time, and parses the reply with
 * SplashAdInfo. It then builds the image URL from the ad's server and image name, keeps the local
 * file inside the splash directory, downloads the image, and saves the schedule and path. The
 * constructor's screen size feeds both the request and the image URL.
 */
package com.quararex.youni.modules.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public final class SplashAdFetcher {

	private Context context;
	private int screenWidth;
	private int screenHeight;

	public SplashAdFetcher(Context context) {
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Read from the default display, e.g. 1080 and 1920, which give the resolution parameter
		// 1080-1920.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

    private String getAppVersion() {
    	String version = "1.0.0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}
    
	/**
	 * Returns "" for null. Otherwise returns the hex form of CryptoUtils.computeMac over the UTF-8
	 * bytes of param, with the app label as its first argument.
	 */
	private static String encodeParam(String param) {
		String encodedStr = "";
		try {
			if(param == null) {
				return "";
			}
			byte[] hmacBytes = CryptoUtils.computeMac(AppInfo.getAppLabel(AppContext.getInstance()), param.getBytes("utf-8"));
			encodedStr = CryptoUtils.toHex(hmacBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedStr; 
	}
    
    /**
     * 获取最新的开屏广告信息，并拉取图片
     * @return true 拉取成功, false 拉取失败
     */
	public boolean fetch() {
		HttpClient httpClient = createHttpClient();
		HttpPost req = new HttpPost(
				"http://banner.service.example/appstore/get-banner");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("numAccount", encodeParam(AccountUtils.getNumAccount())));
		params.add(new BasicNameValuePair("phone", encodeParam(AccountUtils.getSelfPhoneNumber())));
		params.add(new BasicNameValuePair("resolution", String.format("%d-%d", screenWidth, screenHeight)));
		// last_query_time is the server timestamp saved by the last completed fetch, or 0 before
		// any.
		params.add(new BasicNameValuePair("timestamp", String.valueOf(context.getSharedPreferences("splash_setting", Context.MODE_PRIVATE).getLong("last_query_time", 0))));
		params.add(new BasicNameValuePair("v", "2.0.0"));
		params.add(new BasicNameValuePair("youniVersion", getAppVersion()));
		params.add(new BasicNameValuePair("sdkVersion", String.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("position", "2"));

		try {
			req.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse res = httpClient.execute(req);
			if(res.getStatusLine().getStatusCode() != 200) {
				return false;
			}

			String respStr = EntityUtils.toString(res.getEntity());
			SplashAdInfo splashInfo = SplashAdInfo.parse(respStr);
			// A null result covers invalid JSON and missing required keys. Any nonzero errorCode
			// also fails.
			if(splashInfo == null || splashInfo.errorCode != 0) {
				return false;
			}
			
			// 没有新的广告信息
			if(splashInfo.errorCode == 0 && splashInfo.adId == -1) {
				// No new ad counts as success, so UpdateSplashService still records the check
				// time, while nothing is downloaded or saved here.
				return true;
			}
			
			if(TextUtils.isEmpty(splashInfo.image)) {
				return false;
			}
			
			// 拉取广告内容
			String imageUrl = String.format("http://%s/getpic/%d_%d/%s", splashInfo.server, screenWidth, screenHeight, splashInfo.image);
			String localImageDir = FileUtils2.baseDir + "/splash/";
			File imageDir = new File(localImageDir);
			if(!imageDir.exists()) {
				imageDir.mkdirs();
			}

			String localImagePath = localImageDir + splashInfo.image;
			// Comparing canonical paths rejects image names such as ../x.jpg that would land
			// outside the splash directory.
			if(!isInsideDir(imageDir, new File(localImagePath))) {
				return false;
			}
			// Settings are saved only after a valid download, so any failure leaves the previous
			// splash settings in place.
			boolean success = downloadImage(imageUrl, localImagePath);
			if(!success) {
				return false;
			}
			
			// 保存信息
			saveSplashAdInfo(splashInfo.startTime, splashInfo.endTime, splashInfo.showCounts, 
					splashInfo.showDuration, localImagePath, splashInfo.timestamp);
		} catch (ClientProtocolException e) {
			// Every failure aborts the request and returns false. The finally block runs on each
			// exit, including the early returns inside the try.
			req.abort();
			e.printStackTrace();
			return false;
		} catch (IOException ioe) {
			req.abort();
			return false;
		} catch (Exception e) {
			req.abort();
			return false;
		} finally {
			if (httpClient instanceof android.a.a.a_2) {
				((android.a.a.a_2) httpClient).a();
			}
		}

		return true;
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator makes a sibling such as /base/splash2/a.jpg fail the prefix test
		// against /base/splash/.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static boolean isValidImage(String path) {
		boolean isValid = false;
		if(!TextUtils.isEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is decoded, so the size is read without pixel memory. Both width and
			// height must be nonzero to count as valid.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if(options.outWidth != 0 && options.outHeight != 0) {
				isValid = true;
			}
		}
		
		return isValid;
	}

	private boolean downloadImage(String imageUrl, String saveTo) {
		File f = new File(saveTo);
		// A valid image already at the path is reused, so an image name is fetched once. An
		// invalid one is deleted and downloaded again.
		if (f.exists()) {
			if (isValidImage(saveTo)) {
				return true;
			}
			// invalid image
			f.delete();
		}

		HttpClient httpClient = createHttpClient();
		HttpGet req = new HttpGet(imageUrl);
		try {
			HttpResponse res = httpClient.execute(req);
			if(res.getStatusLine().getStatusCode() != 200) {
				return false;
			}

			HttpEntity entity = res.getEntity();
			
			InputStream is = new java.io.BufferedInputStream(entity.getContent());
			f = new File(saveTo);
			OutputStream os = new java.io.BufferedOutputStream(new FileOutputStream(f));

			byte[] buf = new byte[8096];
			int size = 0;
			try {
		        while ((size = is.read(buf)) > 0) {
					os.write(buf, 0, size);
				}
	        } finally{
	            is.close();
	    		os.close();
	        }
			 
			// The written file is checked as an image. An invalid file stays on disk until the
			// next attempt for that name deletes it.
			return isValidImage(saveTo);
		} catch (ClientProtocolException e) {
			req.abort();
		} catch (IOException ioe) {
			req.abort();
		} catch (Exception e) {
			req.abort();
		} finally {
			if (httpClient instanceof android.a.a.a_2) {
				((android.a.a.a_2) httpClient).a();
			}
		}

		return false;
	}
	
	private void saveSplashAdInfo(long startTime, long endTime, int leaveCount,
			long showDuration, String localImagePath, long timestamp) {
		SharedPreferences prefs = context.getSharedPreferences("splash_setting", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("start_time", startTime);
		edit.putLong("end_time", endTime);
		// showCounts is stored as leave_count, which SplashActivity decrements per launch.
		// timestamp becomes last_query_time for the next request.
		edit.putInt("leave_count", leaveCount);
		edit.putLong("show_duration", showDuration);
		edit.putString("splash_image_path", localImagePath);
		edit.putLong("last_query_time", timestamp);
		edit.commit();
	}

	private static HttpClient createHttpClient() {
		HttpClient httpClient = null;

		// Below API level 8 a DefaultHttpClient is used; otherwise the factory in the other branch
		// is called with "Android".
		if (Build.VERSION.SDK_INT < 8) {
			httpClient = new DefaultHttpClient();
		} else {
			httpClient = android.a.a.a_2.a("Android");
		}

		return httpClient;
	}
}
