/*
 * Keeps a local copy of server-supplied cash styles, which give the image, money text and avatar
 * layout, and asks the server for shake awards. syncCash fetches at most once per calendar day,
 * and only when a network is available. The fetch runs on a background thread, guarded by the
 * static isSyncing flag. fetchCashList asks for styles changed since the stored timestamp and
 * passes each one to saveCash, which merges it into the content provider and into cashCache.
 * Lookups go through queryCashById, which checks the cache before the provider, and findCash
 * checks CashStyle.STYLES before that.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.QpSdk;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.modules.sendmoney.MoneyProviderContract.CashColumns;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.wine.modules.publish.data.LocationData;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理钱的的样式。
 */
public class CashManager {
	
	/**
	 * Read and written only while holding the CashManager class lock; it is true from the moment
	 * syncCash starts a fetch thread until that thread finishes.
	 */
	private static boolean isSyncing = false;
	
	/**
	 * Keyed by cash id; filled by queryCashById on provider hits and by saveCash after a
	 * successful insert.
	 */
	private static ConcurrentHashMap<Integer, CashStyle> cashCache = new ConcurrentHashMap<Integer, CashStyle>();
	
	public static void syncCash(final Context context) {
		// This quick check skips the preference and network work while a sync is running; it is
		// repeated under the lock below because another caller may start a sync in between.
		synchronized (CashManager.class) {
			if (isSyncing) {
				return;
			}
		}
		final String today = TimeFormatter.formatDate(System.currentTimeMillis());
		final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
		String lastDate = prefs.getString("get_cash_date", "");
		// The date is stored only after a successful fetch, so a failed fetch is retried on the
		// next call the same day.
		if (!today.equals(lastDate)) {
			final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable()) {
				synchronized (CashManager.class) {
					if (isSyncing) {
						return;
					}
					// The check and the set happen under one lock, so two callers cannot both
					// start a thread.
					isSyncing = true;
				}
				new Thread() {
					@Override
					public final void run() {
						if (fetchCashList(context)) {
							prefs.edit().putString("get_cash_date", today).commit();
						}
						synchronized (CashManager.class) {
							isSyncing = false;
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * Returns true only when the server answers with errorCode 0; returns false when there is no
	 * own number, the response is empty or the top-level JSON fails to parse.
	 */
	private static boolean fetchCashList(final Context context) {
		boolean result = false;
		String phone = SendMoneyHelper.getSelfMobileNumber();
		if (!TextUtils.isEmpty(phone)) {
			String token = SecurityManager.getInstance().getCachedToken();
			String signature = HttpUtils.buildSignature(phone);
			SharedPreferences prefs = ActivityStack.getUiPreferences(context);
			// Starts at 0 on the first run; the server's returned timestamp is saved before the
			// items are processed, so the next request asks only for later changes.
			long timestamp = prefs.getLong("get_cash_timestamp", 0);
			String url = "https://api.example/mstyle/get.json?phone=" + signature
					+ "&token=" + token + "&v=1.0.0&timestamp=" + timestamp;
			String json = HttpUtils.get(context, url);
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jsonResult = new JSONObject(json);
					int errorCode = jsonResult.getInt("errorCode");
					if (errorCode == 0) {
						timestamp = jsonResult.getLong("timestamp");
						prefs.edit().putLong("get_cash_timestamp", timestamp).commit();
						int size = 0;
						// A missing or malformed data array is only logged and result still
						// becomes true, so the day's date is recorded anyway.
						try {
							JSONArray array = jsonResult.getJSONArray("data");
							size = array.length();
							for (int i = 0; i < size; i++) {
								JSONObject jsonCash = array.getJSONObject(i);
								saveCash(context, jsonCash);
							}
							// Listeners are told only when at least one item arrived, whether or
							// not each saveCash call succeeded.
							if (size > 0) {
								context.sendBroadcast(new Intent("cash_info_changed"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						result = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when there is no own number, the response is empty, errorCode is nonzero or
	 * parsing fails; otherwise it returns saveCash's result, which may also be null.
	 */
	public static CashStyle fetchCashById(final Context context, final int cashId) {
		String phone = SendMoneyHelper.getSelfMobileNumber();
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		String tk = SecurityManager.getInstance().getCachedToken();
		phone = HttpUtils.buildSignature(phone);
		String url = "https://api.example/mstyle/get-by-id.json?phone=" + phone
				+ "&token=" + tk + "&v=1.0.0&id=" + cashId;
		String json = HttpUtils.get(context, url);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject jobj = new JSONObject(json);
			int errorCode = jobj.getInt("errorCode");
			if (errorCode == 0) {
				JSONObject jsonCash = jobj.getJSONObject("data");
				return saveCash(context, jsonCash);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 通过摇将获得钱和人名。
	 * 参数：
	 * phone 用户本机号码
	 * token 令牌
	 * v 接口版本号“1.0.0”
	 * imei 用户手机设备IMEI
	 * 位置（可无）
	 * duration 间隔时间
	 * versionCode 应用版本号
	 */
	public static TransferInfo fetchAwardByShake(Location location, long duration) {
		// Stays null on every failure path, so callers get either a filled TransferInfo or null.
		TransferInfo result = null;
		String phone = SendMoneyHelper.getSelfMobileNumber();
		if (TextUtils.isEmpty(phone)) {
			return result;
		}
		String token = SecurityManager.getInstance().getCachedToken();
		phone = HttpUtils.buildSignature(phone);
		// The IMEI goes through the same signature helper as the phone number.
		String imei = HttpUtils.buildSignature(DeviceInfo.getImei());
		StringBuilder sb = new StringBuilder();
		sb.append("https://api.example/mact/get-award-by-shake.json?phone=" + phone
				+ "&token=" + token + "&v=1.0.0&imei=" + imei
				+ "&duration=" + duration
				+ "&versionCode=" + SendMoneyHelper.getAppVersionCode());
		// Location is optional; its query string is joined with an extra "&".
		if (location != null) {
			LocationData locationData = new LocationData(location, 0);
			sb.append("&").append(locationData.toQueryString());
		}
		String url = sb.toString();
		String json = HttpUtils.get(QpSdk.getContext(), url);
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		try {
			JSONObject result_json = new JSONObject(json);
			final int errorCode = result_json.getInt("errorCode");
			if (errorCode == 0) {
				TransferInfo info = new TransferInfo();
				
				// The server fields map by position rather than by name: awardMessage into number,
				// award into name, leftLottery into type, lotteryMessage into time, promptMessage
				// into amount and url into message.
				JSONObject jsonTransfer = result_json.getJSONObject("result");
				info.number = jsonTransfer.optString("awardMessage");
				info.name = jsonTransfer.optString("award");
				// optString gives "" for a missing key, so the suffix is added only to a real
				// award, e.g. "5" becomes "5元".
				if (info.name != null && info.name.length() > 0) {
					info.name += "元";
				}
				// parseInt throws NumberFormatException when leftLottery is missing or empty; it
				// is caught below alongside JSONException.
				info.type = Integer.parseInt(jsonTransfer.optString("leftLottery"));
				info.time = jsonTransfer.optString("lotteryMessage");
				info.amount = jsonTransfer.optString("promptMessage");
				info.message = jsonTransfer.optString("url");
				
				result = info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reuses the existing entry if queryCashById finds one and fills ContentValues and the
	 * CashStyle in step. id and status are required and ordering is optional. Inside an optional
	 * style object every key is required, and a missing one throws before anything is written.
	 * Returns the style, or null on any exception.
	 */
	private static CashStyle saveCash(Context context, JSONObject jsonCash) {
		try {
			final int id = jsonCash.getInt("id");
			CashStyle cs = queryCashById(context, id);
			boolean newCash = cs == null;
			if (newCash) {
				cs = new CashStyle();
			}
			ContentValues values = new ContentValues();
			values.put("cash_id", id);
			cs.cashId = id;
			final int status = jsonCash.getInt("status");
			values.put("status", status);
			cs.status = status;
			if (jsonCash.has("ordering")) {
				final int ordering = jsonCash.getInt("ordering");
				// Ordering is stored in the expand_data1 column and read back as priority.
				values.put("expand_data1", ordering);
				cs.priority = ordering;
			}
			if (jsonCash.has("style")) {
				JSONObject jsonStyle = jsonCash.getJSONObject("style");
				final String imageUrl = jsonStyle.getString("imageUrl");
				values.put("image_url", imageUrl);
				cs.imageUrl = imageUrl;
				final int moneyX = jsonStyle.getInt("moneyX");
				values.put("money_x", moneyX);
				cs.moneyX = moneyX;
				final int moneyY = jsonStyle.getInt("moneyY");
				values.put("money_y", moneyY);
				cs.moneyY = moneyY;
				final int moneyGravity = jsonStyle.getInt("moneyGravity");
				values.put("money_gravity", moneyGravity);
				cs.moneyGravity = moneyGravity;
				final int moneyTextSize = jsonStyle.getInt("moneyTextSize");
				values.put("money_textsize", moneyTextSize);
				cs.moneyTextSize = moneyTextSize;
				String moneyTextColor = jsonStyle.getString("moneyTextColor");
				// Color.parseColor takes "#RRGGBB" or "#AARRGGBB", so "0xFF0000" becomes
				// "#FF0000"; an unparseable colour throws IllegalArgumentException, which the
				// general catch below handles.
				if (moneyTextColor.startsWith("0x")) {
					moneyTextColor = "#" + moneyTextColor.substring(2);
				}
				int color = Color.parseColor(moneyTextColor);
				values.put("money_textcolor", color);
				cs.moneyTextColor = color;
				final int avatarX = jsonStyle.getInt("avatarX");
				values.put("avatar_x", avatarX);
				cs.avatarX = avatarX;
				final int avatarY = jsonStyle.getInt("avatarY");
				values.put("avatar_y", avatarY);
				cs.avatarY = avatarY;
				final int avatarWidth = jsonStyle.getInt("avatarWidth");
				values.put("avatar_width", avatarWidth);
				cs.avatarWidth = avatarWidth;
				final int avatarHeight = jsonStyle.getInt("avatarHeight");
				values.put("avatar_height", avatarHeight);
				cs.avatarHeight = avatarHeight;
			}
			// An existing style is already the object held in cashCache, because queryCashById
			// caches whatever it returns, so the field updates above keep the cache current. A new
			// one is cached only when the insert returns a Uri.
			if (newCash) {
				ContentResolver cr = context.getContentResolver();
				Uri result = cr.insert(CashColumns.CONTENT_URI, values);
				if (result != null) cashCache.put(id, cs);///插入成功之后添加到缓存中。
			} else {
				context.getContentResolver().update(CashColumns.CONTENT_URI, values, 
						"cash_id = " + id, null);
			}
			return cs;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			String message = "error occurred:" + e;
			Log.e("CashManager", message, e);
			DebugLog.error();
			return null;
		}
	}
	
	/**
	 * Cache first; on a miss, the first provider row matching the id is read and cached. The
	 * cursor is closed in finally, and null is returned when no row matches.
	 */
	private static CashStyle queryCashById(Context context, int cashId) {
		if (cashCache.containsKey(cashId)) return cashCache.get(cashId);
		Cursor cursor = context.getContentResolver().query(CashColumns.CONTENT_URI, 
				CashStyle.columnNames, "cash_id = " + cashId, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				CashStyle cs = new CashStyle();
				cs.readFromCursor(cursor);
				cashCache.put(cashId, cs);//将其添加到缓存中，默认从本地数据库获取数据。
				return cs;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
	
	/**
	 * Scans the built-in CashStyle.STYLES list first, then falls back to the cache or provider; it
	 * never touches the network.
	 */
	public static CashStyle findCash(Context context, int cashId) {
		final int size = CashStyle.STYLES.size();
		CashStyle cs;
		for (int i = 0; i < size; i++) {
			cs = CashStyle.STYLES.get(i);
			if (cs.cashId == cashId) {
				return cs;
			}
		}
		cs = queryCashById(context, cashId);
		return cs;
	}
}
