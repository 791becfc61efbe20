package com.quararex.youni.modules.plugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.providers.AppPromotionContracts.AppPromotionTable;
import com.quararex.youni.providers.AppPromotionContracts.AppPromotionVersionTable;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.TimeFormatter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器同步百宝箱插件列表并保存到数据库
 */
public class PluginSync {

    /**
     * Guarded by the PluginSync class lock; set just before the worker thread starts and cleared
     * when it ends, so at most one sync runs at a time.
     */
    private static boolean syncing = false;

    /**
     * Column order is relied on by index in savePlugin: 1 icon url, 2 version code, 3 download
     * url, 4 size, 5 small icon url, 6 recommend, 7 e_d2, 8 e_d4.
     */
    private static final String[] pluginColumns = new String[] { 
        "a_p_id", // 0
        "i_u", // 1
        "v_c", // 2
        "d_u", // 3
        "s", // 4
        "s_i_u", // 5
        "recommend", // 6
        "e_d2", // 7 
        "e_d4", //8
    };
    
    private static final String[] idColumns = new String[] { "_id" };
    
    /**
     * -1 means not yet read; getVersionCode returns -1 while the package lookup fails.
     */
    private static int cachedVersionCode = -1;

	/**
	 * Starts a background sync of the plugin list unless one is running or nothing changed.
	 * Returns at once; network work, DB writes and the change broadcast happen on a new thread.
	 */
	public static void updatePluginList(final Context context) {
	    
	    // Early unlocked-style check to skip the preference reads; it is repeated below because
	    // another caller may start a sync in between.
	    synchronized (PluginSync.class) {
	        if (syncing) {
	            return;
	        }
	    }

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		final String date = TimeFormatter.formatDate(System.currentTimeMillis());
		final String locale = Locale.getDefault().toString();
		// 版本升级或首次获取时全量请求，日期或语言变化时增量请求，否则不请求
		int cur_version = sp.getInt("get_apk_plugin_versioncode", 0);
        // state: 1 means full request, 0 means incremental, -1 means skip. It stays 1 when no date
        // was ever saved, so a first run is always full.
        int state = 1;
		final int version = getVersionCode(context);
		// A version of -1 (lookup failed) never forces a full request; it falls through to the
		// date and locale checks.
		if (version != -1 && version > cur_version) {
			state = 1;
		} else {
			String last_date = sp.getString("get_apk_plugin_date2", "");			
			if (!"".equals(last_date)) {
				if (!last_date.equals(date)) {
					state = 0;
				} else {
					String local = sp.getString("last_locale", "");
					// Same day but a different locale still needs an incremental request, since
					// locale text is stored per locale.
					if (!local.equals(locale)) {
						state = 0;
					} else {						
						state = -1;
					}
				}
			}			
		}
		

		if (state != -1) {
		    
    		// 判断当前网络是否可用
    		final ConnectivityManager cm = (ConnectivityManager) context
    				.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    		// No usable network: return before setting syncing, so a later call can try again.
    		if ((networkInfo == null) || (networkInfo.isAvailable() == false)) {
    			return;
    		}
    		
    		// Check and set under one lock so two callers that both passed the first check cannot
    		// both start a thread.
    		synchronized (PluginSync.class) {
                if (syncing) {
                    return;
                }
                syncing = true;
            }
    
    		final int finalState = state;
    
    		new Thread() {
    			@Override
    			public final void run() {
    				try {
    			
    					String result = requestPluginList(context, locale, finalState == 1); // 全量和增量请求联网
    					
    					// Preferences are written only when a non-empty response arrives, even if
    					// resultCode is not 0, so a failed connection retries on the next call
    					// while an error answer waits until the next date, locale or version
    					// change.
    					if (result != null && !"".equals(result)) {
    						
    						JSONObject jObject = new JSONObject(result);
                                                
    						int rc = jObject.getInt("resultCode");
    						if (rc == 0) {
    							boolean notify = false;
    							JSONArray jArray = jObject.getJSONArray("result");
    							if (jArray != null) {
    								int len = jArray.length();
    								// One timestamp for the whole batch, so every newly
    								// recommended plugin in this sync gets the same e_d2 value.
    								long timestamp = System.currentTimeMillis();
    								int i = 0;
    								while (i < len) {
    									JSONObject jAppInfo = jArray
    											.getJSONObject(i);
    									// A JSONException from one entry ends the whole loop and
    									// skips the preference update below; earlier entries stay
    									// saved.
    									if (savePluginEntry(context, jAppInfo, timestamp)) {
    					                    if (!notify) {
    					                        notify = true;
    					                    }	
    					                }
    									i = i + 1;
    								}
    								
    								if (notify) {
                                        Intent intent = new Intent("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED");
                                        // Limited to this app's own package so other apps do not
                                        // receive the change notice.
                                        intent.setPackage(context.getPackageName());
                                        context.sendBroadcast(intent);
                                    }
    							}
    						}
    
    						SharedPreferences.Editor edit = sp.edit();
    						edit.putString("get_apk_plugin_date2", date);
    						edit.putString("last_locale", locale);  
    						int versionCode = getVersionCode(context);
    						edit.putInt("get_apk_plugin_versioncode", versionCode);  								
    						edit.commit();								
    						
    						AdBannerManager.requestBanners(context, 0);
    					}
    
    				} catch (JSONException e) {
    					e.printStackTrace();
    				} catch (Exception e) {
                        e.printStackTrace();
                    }
    				// Reached after both caught exception types, so syncing is cleared unless an
    				// Error escapes run().
    				synchronized (PluginSync.class) {
                        syncing = false;
                    }
    			}
    			
    		}.start();
		}
	}

    /* 根据插件状态保存或删除某个应用插件数据 */
	static boolean savePluginEntry(Context context, JSONObject jsonObject, long updateTime)
            throws JSONException {
		// Returns true only when a row was really written or deleted; this drives the change
		// broadcast.
		boolean ret = false;
		
		if (jsonObject.has("pkgName")) {
		    String pkgName = jsonObject.getString("pkgName");
		    if (pkgName != null && pkgName.length() != 0) {
		        // A missing pluginStatus counts as 0 (save); any status other than 0 or 1 is
		        // ignored and returns false.
		        int status = 0;
		        if (jsonObject.has("pluginStatus")) {
		            status = jsonObject.getInt("pluginStatus");
		        }
		        if (status == 0) {
				    ret = savePlugin(context, pkgName, jsonObject, updateTime);
    			} else if (status == 1) {
    				ret = removePlugin(context, pkgName);
    			}
		    }
		}
		
		return ret;
	}
	
    /* 保存安装包信息到数据库 */
    private static boolean savePlugin(Context context, String packageName, JSONObject jsonObject, long updateTime)
            throws JSONException {
        // Entries without localeInfo are skipped whole, so no plugin row is ever stored without
        // its text.
        if (!jsonObject.has("localeInfo")) { // 如果云端丢失本地化信息发错误，则不处理该软件信息
            return false;
        }
        
        JSONObject localeInfo = jsonObject.getJSONObject("localeInfo");
        if (localeInfo == null) {
            return false;
        }

        String sp = null;

        ContentValues values = new ContentValues();
        values.put("p_n", packageName);
        // id, pkgDownloadUrl, iconUrl, versionCode, pkgSize and order are required; a missing one
        // throws JSONException to the caller.
        int pluginId = jsonObject.getInt("id");
        values.put("a_p_id", pluginId);
        
        String downloadUrl = jsonObject.getString("pkgDownloadUrl");
        values.put("d_u", downloadUrl);
        String iconUrl = jsonObject.getString("iconUrl");
        values.put("i_u", iconUrl);
        
        int versionCode = jsonObject.getInt("versionCode");
        values.put("v_c", versionCode);
        
        int fileSize = jsonObject.getInt("pkgSize");
        values.put("s", fileSize);
        
        values.put("order_num", jsonObject.getInt("order"));
        
        String smallIconUrl = null;
        if (jsonObject.has("smallIconUrl")) {
            smallIconUrl = jsonObject.getString("smallIconUrl");
            values.put("s_i_u", smallIconUrl);
        }
        String bigIconUrl = null;
        if (jsonObject.has("chatIconUrl")) {
            bigIconUrl = jsonObject.getString("chatIconUrl");
            values.put("e_d4", bigIconUrl);
        }
        
        if (jsonObject.has("minYouniVersion")) {
            values.put("min_y_v", jsonObject.getInt("minYouniVersion"));
        }
        if (jsonObject.has("maxYouniVersion")) {
            values.put("max_y_v", jsonObject.getInt("maxYouniVersion"));
        }
        
        if (jsonObject.has("isHot")) {
            values.put("hot", jsonObject.getInt("isHot"));
        }
        if (jsonObject.has("isNew")) {
            values.put("new", jsonObject.getInt("isNew"));
        }
        int recommend = 0;
        if (jsonObject.has("isRecomend")) {
            recommend = jsonObject.getInt("isRecomend");
            values.put("recommend", recommend);
        }
        if (jsonObject.has("downloadTimes")) {
            values.put("d_times", jsonObject.getInt("downloadTimes"));
        }
        if (jsonObject.has("category")) {
            values.put("category", jsonObject.getInt("category"));
        }
        
        if (jsonObject.has("viewPosition")) {
            // For example "1,2" gives mask 3 and "2" gives 2. Other numbers add no bit, and a mask
            // of 0 leaves the column untouched. A bad number drops the whole field without failing
            // the entry.
            String viewPos = jsonObject.getString("viewPosition");
            try {
                String[] posArray = viewPos.split(",");
                int mask = 0;
                for (String item : posArray) {
                    int type = Integer.parseInt(item);
                    if (type == 1) {
                        mask |= 0x01;
                    }
                    if (type == 2) {
                        mask |= 0x02;
                    }
                }
                if (mask > 0) {
                    values.put("view_position", mask);
                }
            } catch (Exception e) {
            }
            
        }
        
        if (jsonObject.has("isInstallVisible")) {
            values.put("is_Install_Visible", jsonObject.getInt("isInstallVisible"));
        }
        
        if (jsonObject.has("appCategory")) { // 插件大分类信息
            values.put("e_d5", jsonObject.getInt("appCategory"));
        }
        
        ContentResolver cr = context.getContentResolver();
        
        // 已经存在老版本，更新
        Cursor cursor = cr.query(AppPromotionTable.uri, pluginColumns, 
                "p_n = ?", new String[] { packageName }, null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // 图标url变化，则清除图标文件信息
                    sp = cursor.getString(1);
                    // Clearing the stored icon data makes the client fetch the new icon. When the
                    // new value is absent, smallIconUrl or bigIconUrl is null, so an existing
                    // stored one counts as changed.
                    if (sp != null && !sp.equals(iconUrl)) {
                        values.putNull("i_d");
                        values.putNull("g_i_d");
                    }
                    sp = cursor.getString(5);
                    if (sp != null && !sp.equals(smallIconUrl)) {
                        values.putNull("s_i_d");
                    }
                    
                    // 如果聊天图标url变化了，则清理之前的图标
                    sp = cursor.getString(8);
                    if (sp != null && !sp.equals(bigIconUrl)) {
                        values.putNull("e_d7");
                    }
                    
                    boolean isDeleteDownload = false;
                    
                    // 版本更新，则先删除下载文件，等待重新下载
                    sp = cursor.getString(3); // url
                    int oldVersionCode = cursor.getInt(2);
                    int oldFileSize = cursor.getInt(4);
                    // sp holds the old download URL; a null stored URL would throw here. Any
                    // change in version, URL or size resets the download state.
                    if (oldVersionCode != versionCode 
                            || !sp.equals(downloadUrl)
                            || oldFileSize != fileSize) {
                        // 重置下载状态
                        values.put("d_s", 0);
                        values.put("e_d3", "");
                        isDeleteDownload = true;
                    }
                    
                    // 推荐状态变化时更新新推荐标记
                    if (recommend != cursor.getInt(6)) {
                        // The new-recommend flag e_d1 is set only when the plugin is not
                        // installed. e_d2 keeps the first recommend time and is written only while
                        // it is still 0.
                        if (recommend == 1) {
                            if (PluginUtils.isPackageInstalled(context, null, packageName)) {
                                values.put("e_d1", 0);
                            } else {
                                values.put("e_d1", 1);
                            }
                            
                            if (cursor.getLong(7) == 0) {
                                values.put("e_d2", updateTime);
                            }
                        } else {
                            values.put("e_d1", 0);
                        }
                    }
                    
                    // Locale text, old-id cleanup and file deletion happen only after the row
                    // update succeeds.
                    int updates = cr.update(AppPromotionTable.uri, values, "p_n = ?", new String[] { packageName });
                    if (updates > 0) {
                        // 本地化信息更新
                        saveLocaleInfo(cr, localeInfo, pluginId);
                        int oldId = cursor.getInt(0);
                        // The server may give the same package a new id; text stored under the old
                        // id would be orphaned, so it is deleted.
                        if (oldId != pluginId) {
                            // 删除文案信息
                            cr.delete(AppPromotionVersionTable.uri, "a_p_id=" + oldId, null);
                        }
                        
                        // 如果是有新更新，原来下载好的版本清除之
                        if (isDeleteDownload) {
                            // Deletes the file fetched from the old URL; sp still holds the old
                            // download URL here.
                            PluginDownloadManager.deleteDownload(context, sp);
                        }
                        
                        return true;
                    }
                    return false;
                }
            } finally {
                cursor.close();
            }
        }
        
        // No existing row (or the query returned null): insert, with the same recommend flags as
        // the update path.
        if (recommend == 1) {
            if (!PluginUtils.isPackageInstalled(context, null, packageName)) {
                values.put("e_d1", 1);
            }
            values.put("e_d2", updateTime);
        }
     
        // 插入新数据
        Uri row = cr.insert(AppPromotionTable.uri, values);
        
        List<String> segments = row.getPathSegments();
        // Takes the id from the inserted row's URI path; the second path segment is expected to be
        // the row id.
        String rowId = segments.get(1);
        if (rowId != null && !"".equals(rowId)) {
            saveLocaleInfo(cr, localeInfo, pluginId);
            return true;
        }
        return false;
    }
    
    /* 删除插件包信息 */
    private static boolean removePlugin(Context context, String packageName) {
        boolean ret = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(AppPromotionTable.uri, new String[] {
                "a_p_id",
                "d_u"
        }, "p_n = ?", new String[] { packageName }, null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The id and URL are read before the delete but used only if it succeeded, to
                    // remove the text rows and the downloaded file.
                    if (cr.delete(AppPromotionTable.uri, "p_n = ?", new String[] { packageName }) > 0) {
                        int pluginId = cursor.getInt(0);
                        String downloadUrl = cursor.getString(1);
                        // 删除文案信息
                        cr.delete(AppPromotionVersionTable.uri, "a_p_id=" + pluginId, null);
                        PluginDownloadManager.deleteDownload(context, downloadUrl);
                        ret = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        
        return ret;
    }
    
    /* 保存某个应用插件的某种语言数据到数据库 */
    private static void saveLocaleInfo(ContentResolver cr, JSONObject jObject, int pluginId) throws JSONException {
        String locale = jObject.getString("locale");
        String name = jObject.getString("name");
        String desc = jObject.getString("desc");
        long timestamp = jObject.getLong("timestamp");
        String introImageUrls = jObject.getString("introImageUrls");
        String updateDesc = jObject.getString("updateDesc");
                
        ContentValues values = new ContentValues();
        values.put("n", name);
        values.put("d", desc);
        values.put("t", timestamp);
        values.put("i_i_us", introImageUrls);
        values.put("u_d", updateDesc);
        
        if (jObject.has("abstract")) {
            values.put("e_d1", jObject.getString("abstract"));
        }
        
        // One text row per plugin id and locale: update it if present, otherwise insert it with
        // both keys.
        String where = "a_p_id = " + pluginId + " and l = ?";
        String[] whereArgs = new String[] { locale };
        Cursor cursor = cr.query(AppPromotionVersionTable.uri, idColumns, where, whereArgs, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    // The key columns are left out of the update values on purpose; they are added
                    // only for insert.
                    cr.update(AppPromotionVersionTable.uri, values, where, whereArgs);
                    return;
                }
            } finally {
                cursor.close();
            }
        }
        
        values.put("a_p_id", pluginId);
        values.put("l", locale);
        
        cr.insert(AppPromotionVersionTable.uri, values);
    }
    
    /**
     * Returns the raw response body, or whatever HttpUtils returns on failure, which the caller
     * checks for null or empty.
     */
    private static String requestPluginList(final Context context, String locale, boolean fullRequest) {
        
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("v", "0.0.2");
        params.put("os", "1");
        params.put("sdkVer", Build.VERSION.SDK);
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            params.put("version", String.valueOf(pi.versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 对获取到的 imei 做签名
        String deviceId = tm.getDeviceId();
        String imei = buildSign(deviceId != null ? deviceId : "");
        params.put("imei", imei);

        String sdid = AccountUtils.getNumAccount();
        // Empty account or phone values are left out of the request.
        if (!"".equals(sdid)) {
            params.put("sdid", buildSign(sdid));
        }

        String phone = AccountUtils.getSelfPhoneNumber();
        if (!"".equals(phone)) {
            params.put("phone", buildSign(phone));
        }
        
        params.put("locale", locale);
        
        // 增量请求时上报本地已有插件的时间戳
        if (!fullRequest) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(AppPromotionVersionTable.uri, new String[] {
                    "a_p_id",
                    "t"
            }, "l = ?", new String[] { locale }, null);
            
            if (cursor != null) {
                try {
                    JSONArray pInfos = new JSONArray();
                    while (cursor.moveToNext()) {
                        JSONObject jObject = new JSONObject();
                        jObject.put("pid", cursor.getInt(0));
                        jObject.put("timestamp", cursor.getLong(1));
                        pInfos.put(jObject);
                    }
                    if (pInfos.length() > 0) {
                        params.put("pInfo", pInfos.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        
        String productId = AccountUtils.getProductId();
        params.put("productId", productId);
        
        String result = HttpUtils.postForm(context, "https://api.example/pf/lastestPlugin.htm", params);

        return result;//返回插件列表
    }

    /**
     * HMAC of the UTF-8 bytes keyed by the app label, as hex. Returns "" if encoding fails.
     */
    private static String buildSign(String code) {
        String data = "";
        try {
            byte[] appkey = AppInfo.getAppLabel(AppContext.getInstance());
            byte[] bytes = code.getBytes("utf-8");
            data = CryptoUtils.toHexString(CryptoUtils.hmac(appkey, bytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Caches the first good lookup for the life of the process; a failed lookup is retried on the
     * next call.
     */
    private static int getVersionCode(Context context) {
        if (cachedVersionCode != -1) {
            return cachedVersionCode;
        }
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                cachedVersionCode = versionCode;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        return cachedVersionCode;
    }
    
    /**
     * Runs the HTTP post on the calling thread, so callers should not be on the UI thread. The
     * response is ignored.
     */
    public static void notifyDownload(Context context, int appId) {
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("v", "0.0.1");

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 对获取到的 imei 做签名
        String deviceId = tm.getDeviceId();
        String imei = buildSign(deviceId != null ? deviceId : "");
        params.put("imei", imei);

        String sdid = AccountUtils.getNumAccount();
        if (!"".equals(sdid)) {
            params.put("sdid", buildSign(sdid));
        }

        String phone = AccountUtils.getSelfPhoneNumber();
        if (!"".equals(phone)) {
            params.put("phone", buildSign(phone));
        }
        
        params.put("appid", "" + appId);
        HttpUtils.postForm(context, "https://api.example/pf/dlnotification.htm", params);
    }
    
}
