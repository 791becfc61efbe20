/*
 * Asks the server for the list of top backgrounds at most once a day and turns the JSON reply into
 * TopBackgroundItem objects kept through TopBackgroundStore. Each item carries server URLs plus
 * local file paths under the TopBackgroundStorage directory, and those paths are built from id and
 * timestamp. A match against the stored items keeps an old timestamp, and with it the old file
 * names. downloadFile takes a URL and a local path, reads the whole body and writes it to that
 * file.
 */
package com.quararex.youni.modules.topbackground;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.AccountUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顶背景数据获取者。
 * 
 * 支持从服务端请求数据。
 * 支持把数据存储到本地。
 * 
 */
public class TopBackgroundFetcher {
	
	private static final String TAG = TopBackgroundFetcher.class.getSimpleName();
	
	/**
	 * 从服务端查询顶背景。结果尽量保存到本地。
	 */
	public static TopBackgroundItem[] queryTopBackgrounds(Context context, int w, int h) {
		// Returns null when the call is throttled, on a network or parse failure, or when the list
		// is empty; otherwise it returns the parsed items, which have also been saved to the
		// store.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// 每次最多一天更新一次图片
		long before = prefs.getLong("topbackground_query_result_local_time", -1);
		// The window is 86,400,000 ms, and abs() also throttles when the clock went backwards; a
		// query made 10 hours ago returns null without using the network.
		if (before != -1 && Math.abs(System.currentTimeMillis() - before) < 24*60*60*1000) {
			return null;
		}
		
		String selfMobile = AccountUtils.getSelfPhoneNumber();
		String numAccount = AccountUtils.getNumAccount();
		String encodedMobile = "";
		String encodedNumAccount = "";
		// The phone and account are encrypted with the app label as key and then encoded; an empty
		// value is sent as an empty string.
		if (!TextUtils.isEmpty(selfMobile)) {
			encodedMobile = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), selfMobile.getBytes()));
		}
		if (!TextUtils.isEmpty(numAccount)) {
			encodedNumAccount = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes()));
		}
		 
	    HttpPost httpRequest = new HttpPost(HttpUtils.serverUrl("http://resources.example/clientresource/getUserResource?numAccount=" + encodedNumAccount));
	    List<NameValuePair> params = null;
	    List<TopBackgroundItem> result = null;
	    // The timestamp from the last successful query goes out as "t"; with no record (-1) an
	    // empty "t" is sent.
	    long timestamp = TopBackgroundStore.loadQueryRecord();
	  
	    try {
	      params = new ArrayList<NameValuePair>();
	      {
	    	  params.add(new BasicNameValuePair("v", "0.0.1"));
	    	  params.add(new BasicNameValuePair("phone", encodedMobile));
	    	  params.add(new BasicNameValuePair("numAccount", encodedNumAccount)); 
	    	  if (timestamp != -1) {
	    		  params.add(new BasicNameValuePair("t", String.valueOf(timestamp))); 
	    	  }
	    	  else {
	    		  params.add(new BasicNameValuePair("t", ""));
	    	  }
	    	  // The resolution is sent as width-height, for example "1080-1920".
	    	  params.add(new BasicNameValuePair("resolution", w + "-" + h));
	    	  params.add(new BasicNameValuePair("os", "0")); 
	    	  params.add(new BasicNameValuePair("resourceType", "3"));
	      }                           
	  
	      HttpParams httpParameters = new BasicHttpParams(); 
	      // Connect and read timeouts are both 30 seconds.
	      int timeoutConnection = 30000; 
	      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	      int timeoutSocket = 30000; 
	      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
	      HttpClient httpClient = new DefaultHttpClient(httpParameters);
	  
	      httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
	      HttpResponse httpResponse = httpClient.execute(httpRequest, new BasicHttpContext());
	
	      httpResponse.getStatusLine().getStatusCode(); 
	      String responseData = EntityUtils.toString(httpResponse.getEntity()); 
	      
	      boolean ok = false;
	      
	      JSONObject jsonObject = null;
	      String pathPrefix = "";
	      String resultCode = "";
	      JSONArray resultArray = null;
	      result = new ArrayList<TopBackgroundItem>();
	      // Any missing key or bad JSON clears the partial list, so nothing is saved and ok stays
	      // false.
	      try {
	    	  jsonObject = new JSONObject(responseData);
	    	  pathPrefix = jsonObject.getString("pathPrefix");
	    	  // The server timestamp replaces the local one; it becomes each item's
	    	  // serverTimestamp and the record saved on success.
	    	  timestamp = jsonObject.getLong("timestamp");
	    	  resultCode = jsonObject.getString("resultCode");
	    	  // When resultCode is not "0", ok stays false and the list stays empty, so the method
	    	  // returns null without recording a query time and the next call tries again.
	    	  if ("0".equals(resultCode)) {
	    		  resultArray = jsonObject.getJSONArray("result");
	    		  int length = resultArray.length();
	    		  
	    		  TopBackgroundItem[] oldItems = TopBackgroundStore.loadItems();
	    		  
	    		  for (int i = 0; i < length; i++) {
	    			  JSONObject object = (JSONObject)resultArray.get(i);
	    		    	
	    			  TopBackgroundItem item = new TopBackgroundItem();
	    			  item.source = TopBackgroundItem.Source.SERVER;
	    			  item.serverId = object.getInt("id");
	    			  if (item.serverId == 321) { // id=321被特殊处理了
	    				  continue;
	    			  }
	    			  item.serverOriginalUrl = pathPrefix + object.getString("bigImgName");
	    			  item.serverOrder = object.getInt("order");
	    			  item.serverStatus = object.getInt("status");
	    			  item.serverThumbUrl = pathPrefix + object.getString("smallImgName");
	    			  item.serverTimestamp = timestamp;
	    			  item.screenWidth = w;
	    			  item.screenHeight = h;
	    			  // File names join id and timestamp; id 12 with timestamp 5000 gives
	    			  // "<dir>/12_5000_thumb.jpg" and "<dir>/12_5000_original.jpg".
	    			  item.localThumbPath = TopBackgroundStorage.topBackgroundDir + File.separator 
	    					  + item.serverId + "_" + item.serverTimestamp + "_thumb.jpg";
	    			  item.localOriginalPath = TopBackgroundStorage.topBackgroundDir + File.separator 
	    					  + item.serverId + "_" + item.serverTimestamp + "_original.jpg";
	    			  
	    			  // An old item with the same id and screen size keeps its timestamp, so the
	    			  // paths point at files that may already be on disk. A new status of 1 skips
	    			  // this, so that item gets the new timestamp and new file names.
	    			  if (oldItems != null && oldItems.length > 0) {
	    				  for (TopBackgroundItem oldItem : oldItems) {
	    					  if (item.serverId == oldItem.serverId && item.screenWidth == oldItem.screenWidth 
	    							  && item.screenHeight == oldItem.screenHeight && item.serverStatus != 1) {
	    						  // 匹配id、分辨率、status相关
	    						  item.serverTimestamp = oldItem.serverTimestamp;
		    					  item.localThumbPath = TopBackgroundStorage.topBackgroundDir + File.separator 
		    							  + item.serverId + "_" + item.serverTimestamp + "_thumb.jpg";
		    					  item.localOriginalPath = TopBackgroundStorage.topBackgroundDir + File.separator 
		    							  + item.serverId + "_" + item.serverTimestamp + "_original.jpg";
		    					  break;
	    					  }
	    				  }
	    			  }
	    			  
	    			  result.add(item);
	    		  }
	    		  ok = true;
	    	  }
	      } 
	      catch (Exception e) {
	    	  e.printStackTrace();
	    	  result.clear();
	      }
	      
	      TopBackgroundItem[] queryResult = null;
	      try {
	    	  // A successful but empty list leaves the store as it is and returns null, yet ok is
	    	  // true, so the throttle time is still recorded.
	    	  if (result.size() > 0) {
		    	  queryResult = result.toArray(new TopBackgroundItem[result.size()]);
		    	  TopBackgroundStore.saveItems(queryResult);
	    	  }
	      }
	      catch (Exception e) {
	    	  // A save failure is only logged; the parsed array is still returned.
	    	  e.printStackTrace();
	      }
	      // 仅在查询成功的前提下，保存时间
	      if (ok) {
	    	  // The server timestamp and the local wall-clock time are recorded only after a parse
	    	  // that succeeded.
	    	  TopBackgroundStore.saveQueryRecord(timestamp); // 保存时间
	    	  prefs.edit().putLong("topbackground_query_result_local_time", System.currentTimeMillis()).commit();
	      }
	      return queryResult;
	    } 
	    catch (Exception e) {
	      // Request or network failures end up here: nothing is saved and no query time is
	      // recorded.
	      e.printStackTrace();
	    }
	    
	    return null;
	}
	
	/**
	 * 下载并保存顶背景。
	 * 
	 * @param url
	 * @param localPath
	 */
	public static void downloadFile(String url, String localPath) throws Exception {
		// The body is buffered fully in memory before the file is opened, so a failed read creates
		// no file at the target path.
		HttpURLConnection connection = null;

		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;

		String numAccount = AccountUtils.getNumAccount();
		String encodedNumAccount = "";
		if (!TextUtils.isEmpty(numAccount)) {
			encodedNumAccount = CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), numAccount.getBytes()));
		}
 
		try {
		    // The encoded account is appended after "?="; with no account the URL simply ends in
		    // "?=".
		    url = url + "?=" + encodedNumAccount;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			bis = new BufferedInputStream(in);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int c = 0;
			// Reading stops when read() returns -1 at end of stream.
			while ((c = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, c);
			}
			byte[] data = bos.toByteArray();
			bos.close();
			bos = null;

			File fileOfLocalPath = new File(localPath);
			File parent = fileOfLocalPath.getParentFile();
			// Missing directories are created first; an existing file at localPath is overwritten.
			parent.mkdirs();
			fos = new FileOutputStream(fileOfLocalPath);
			fos.write(data);
		} 
		catch (IOException e) {
			// An IOException is rethrown as a bare Exception without its message; other exceptions
			// pass through unchanged.
			throw new Exception();
		}
		finally {
			// Each stream that was opened is closed here; bos was set to null after its early
			// close, so it is not closed twice.
			if (connection != null)
				connection.disconnect();
			if (bis != null)
				bis.close();
			if (bos != null)
				bos.close();
			if (fos != null)
				fos.close();
		} 
	}
}
