/*
 * Fetches the server's list of type-2 built-in avatars and mirrors it into the avatar content
 * provider, and uploads a group avatar bitmap as JPEG. syncAvatars checks the saved date and the
 * network on the calling thread, then starts a worker thread. The worker posts a form, deletes or
 * upserts each returned row through insertNewAvatar, broadcasts any change, and saves the new
 * timestamp and today's date. The shared pendingSyncTypes list, guarded by the class lock, marks a
 * type as running so that later calls return early until the worker's finally clears the mark.
 * Both requests identify the account through encodeAccount, and the upload also adds the MD5 check
 * value built by buildAccountQuery.
 */
package com.quararex.youni.modules.avatar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.providers.AvatarContract;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.utils.TimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods to sync built-in room avatars with the server, and upload
 * new group avatars.
 */
public class AvatarSyncer {

	/**
	 * Avatar types whose sync is running; it is read and changed only while holding the
	 * AvatarSyncer class lock, and only type 2 is used here.
	 */
	static final ArrayList<Integer> pendingSyncTypes = new ArrayList<Integer>();

	/**
	 * Returns at once and does the work on a new thread; nothing starts if a sync is already
	 * running, today's date is already saved, or no network is available.
	 */
	public static void syncAvatars(final Context context) {
		// This is a quick early check before reading preferences; it is repeated under the lock
		// below because another call can start in between.
		synchronized (AvatarSyncer.class){
			if(pendingSyncTypes.contains(2)) {
				return;
			}
		}
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String todayStr = TimeFormatter.formatDate(System.currentTimeMillis());
		// The date is saved only after a reply with resultCode 0, so an empty or failed reply lets
		// a later call on the same day try again.
		String lastGetAvatarDate = pref.getString("get_avatar_date", "");
		if (!todayStr.equals(lastGetAvatarDate)) {// 如果从本地获取日期和今天的日期不一样
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) { // 有网络连接
				// The check and the add share one locked block, so two callers can't both start a
				// worker.
				synchronized (AvatarSyncer.class) {
					if(pendingSyncTypes.contains(2)) {
						return;
					}
					pendingSyncTypes.add(2); //标注正在同步内置头像
				}
				final String todayString = todayStr;
				new Thread() {
					@Override
					public void run() {
						try {
					    String url = "http://resource-server.example/clientresource/getUserResource"; //$NON-NLS-1$
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("v", "0.0.1");//版本,//$NON-NLS-1$
						params.put("os", "0"); //$NON-NLS-1$
						params.put("resourceType", 2 + ""); //$NON-NLS-1$
						String numAccount = AccountUtils.getNumAccount();
						if (numAccount != null && !"".equals(numAccount)) {//$NON-NLS-1$
							params.put("numAccount", encodeAccount(numAccount));//$NON-NLS-1$
						}
						String selfPhone = AccountUtils.getSelfPhoneNumber();
						if (!"".equals(selfPhone)) {//$NON-NLS-1$
							params.put("phone", encodeAccount(selfPhone));//$NON-NLS-1$
						}
						DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
						int screenWidth = displayMetrics.widthPixels;
						int screenHeight = displayMetrics.heightPixels;
						params.put("resolution", screenWidth + "-" + screenHeight);//$NON-NLS-1$
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						// This is the last server timestamp for type 2, or 0 on first run; it is
						// sent as "t" and replaced by the reply's "timestamp" below.
						long reqTimestamp = preferences.getLong("avatar_req_timestamp" + "_" + 2, 0); //$NON-NLS-1$
						params.put("t", reqTimestamp+"");//$NON-NLS-1$
						String response = HttpUtils.postForm(context, url, params);
						// A null or empty reply, or a JSONException, leaves the saved timestamp
						// and date unchanged; the finally block still clears the running mark.
						if (response != null && response.length() > 0) {
							try {
							    boolean hasImage = false;
								JSONObject jsonObject = new JSONObject(response);
								int resultCode = jsonObject.getInt("resultCode");//0为成功获取
								if (resultCode == 0){ 
									String pathPrefix = jsonObject.getString("pathPrefix");
									JSONArray jsonArray = jsonObject.getJSONArray("result");
									if(jsonArray != null && jsonArray.length() != 0) {
										int avatarSize = jsonArray.length();
										ContentResolver cr = context.getContentResolver();
										for (int n = 0; n < avatarSize; n++) {
											JSONObject jsonAvatar = jsonArray.getJSONObject(n);
											int aid = jsonAvatar.getInt("id");
											int status = jsonAvatar.getInt("status");//-1为不可用
											// Rows with status -1 are deleted and all others are
											// upserted; hasImage turns true once any delete or
											// upsert changes a row and then stays true.
											if(status == -1){
												boolean success = cr.delete(AvatarContract.Avatar.CONTENT_URI, 
														"type=" + 2 + " and aid=" + aid, null) > 0;
												if(!hasImage) hasImage = success;
											} 
											else { 
												boolean success = insertNewAvatar(cr, 2, aid, jsonAvatar, pathPrefix);
												if(!hasImage) hasImage = success;
											}
										}
										/*
										 * 若内置资源有变化，则发送广播通知
										 */
										if(hasImage) {
								            // The broadcast is limited to this app's package and
								            // carries the avatar type.
								            Intent msgIntent = new Intent("com.quararex.youni.ACTION_AVATAR_INFO_CHANGED");
								            msgIntent.putExtra("avatar_type", 2);
								            msgIntent.setPackage(context.getPackageName());
								            context.sendBroadcast(msgIntent);
										}
									}
									//设置时间戳
									long timestamp = jsonObject.getLong("timestamp");
									// If "timestamp" is missing, getLong throws before this point
									// and nothing is saved; an empty result array still saves both
									// values.
									SharedPreferences.Editor editor = pref.edit();
									editor.putLong("avatar_req_timestamp" + "_" + 2, timestamp);
									editor.putString("get_avatar_date", todayString);
									editor.commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						} finally {
						// This runs however the worker ends, so the type is never left marked; new
						// Integer(2) makes remove take the element rather than index 2.
						synchronized (AvatarSyncer.class) {
							pendingSyncTypes.remove(new Integer(2));
						}
						}
					}
				}.start();
			}
		}
	}

	/*
	 * Update the avatar row if it exists, otherwise insert it; returns whether
	 * a row was changed.
	 */
	static boolean insertNewAvatar(ContentResolver cr, int avatarType, int aid, JSONObject jsonAvatar, String pathPrefix)throws JSONException {
		// Each image URL is pathPrefix joined to the name, so prefix "p/" and name "a.png" give
		// "p/a.png". An absent or empty name leaves its column out, so an update keeps the old
		// value. "order" is required, and if it is absent a JSONException ends the caller's whole
		// loop.
		ContentValues values = new ContentValues();
		if(jsonAvatar.has("bigImgName")){
			String bigImgUrl = jsonAvatar.getString("bigImgName");//大图地址
			if(bigImgUrl != null && bigImgUrl.length() > 0) {
				values.put("b_img_url", pathPrefix + bigImgUrl);
			}
		}
		if(jsonAvatar.has("smallImgName")){
			String smallImgUrl = jsonAvatar.getString("smallImgName");//小图地址
			if(smallImgUrl != null && smallImgUrl.length() > 0) {
				values.put("s_img_url", pathPrefix + smallImgUrl);
			}
		}
		int orderNo = jsonAvatar.getInt("order");
		values.put("order_num", orderNo);
		String selection = "type=" + avatarType + " and aid=" + aid;
		String[] columns = new String[]{"b_img_url", "s_img_url",};
		Cursor avatarCursor = cr.query(AvatarContract.Avatar.CONTENT_URI, columns, selection, null, null);
		// A matching row is updated in place; a null cursor or an empty result falls through to
		// insert.
		if(avatarCursor != null) {
			try {
				if(avatarCursor.moveToFirst()) {
					int result = cr.update(AvatarContract.Avatar.CONTENT_URI, values, selection, null);
					return result > 0;
				}
			} finally {
				avatarCursor.close();
			}
		}
		
		// aid and type are set only for inserts, since for updates they are already fixed by the
		// selection.
		values.put("aid", aid);
		values.put("type", avatarType);
		return cr.insert(AvatarContract.Avatar.CONTENT_URI, values) != null;
	}

	
	/**
	 * Returns the server URL when resultCode is 0 and "url" is present, otherwise null. The bitmap
	 * is saved locally before the finally block recycles it, and it is recycled on every path, so
	 * the caller must not use it afterwards.
	 */
	public static String uploadGroupAvatar(Context context, Bitmap bitmap, String gid) {
		try {
			String account = buildAccountQuery();
			// Without an account no request is sent.
			if (account == null) {
				return null;
			}
			String requestBaseUrl = "http://avatar-upload.example/avatar/update_group.do?" + account; //$NON-NLS-1$
			requestBaseUrl += "&imageType=jpeg"; //$NON-NLS-1$
			if (gid != null) {
				requestBaseUrl += "&groupId=" + gid; //$NON-NLS-1$
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Quality 100 gives the least JPEG compression.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			byte[] data = os.toByteArray();
			String response = HttpUtils.postBytes(context, requestBaseUrl, data);

			if (response != null && response.length() != 0) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("resultCode"); //$NON-NLS-1$
					if (code == 0) {
						String url = jsonObject.getString("url"); //$NON-NLS-1$
						if (url != null) {
							AvatarLoader.saveBitmap(context, bitmap, url);
							return url;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		    return null;	
		} finally {
			bitmap.recycle();
		}		
	}

	/**
	 * Encrypts the account's UTF-8 bytes with the key from AppInfo.getAppLabel and Base64-encodes
	 * the result; it returns "" only if UTF-8 encoding is unsupported.
	 */
	private static String encodeAccount(String numAccount) {
		String result = "";
		try {
			byte[] encryptKey = AppInfo.getAppLabel(AppContext.getInstance());

			byte[] bytesOfNumAccount = numAccount.getBytes("utf-8"); //$NON-NLS-1$
			result = CryptoUtils.toBase64(CryptoUtils.encrypt(encryptKey,
					bytesOfNumAccount)); // 加密,转换为Base64编码
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Builds "numAccount=<encrypted, URL-encoded>&crc=<md5>", or null when there is no account.
	 */
	private static String buildAccountQuery() {
		String account = AccountUtils.getNumAccount();
		String accountParam;
		if (account == null || account.length() == 0) {
			return null;
		}
		String numAccount = encodeAccount(account);

		byte[] appKey = AppInfo.getAppLabel(AppContext.getInstance());
		// crc验证
		String appKeyStr;
		try {
			appKeyStr = new String(appKey, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			appKeyStr = ""; //$NON-NLS-1$
		}
		// The check value hashes the plain account followed by the key read as UTF-8 text, not the
		// encrypted form.
		String crc = Md5Util.md5(account + appKeyStr);

		try {
			// Base64 output can contain '+', '/' and '=', which must be URL-encoded before going
			// into a query string.
			numAccount = URLEncoder.encode(numAccount, "utf-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		accountParam = "numAccount=" + numAccount + "&crc=" + crc; //$NON-NLS-1$
		return accountParam;
	}
}
