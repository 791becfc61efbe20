package com.quararex.youni.modules.stat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.providers.MsContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The savings statistics: sums of the m_s table, the server's daily savings rank, and sharing the
 * statistics picture with friends.
 */
public final class StatsManager {

	private static final String RANK_REMIND_URL = "http://stats.example/stats/rank_remind.do";
	private static final String SHARE_FRIENDS_URL = "http://stats.example/stats/share_friends.do";

	private static final String[] COLUMNS = { "a_m_c", "y_m_c", "y_i_m_c", "y_a_m_c", "y_f_m_c" };

	private static StatsManager instance;

	private StatsManager() {
	}

	public static synchronized StatsManager getInstance() {
		if (instance == null) {
			instance = new StatsManager();
		}
		return instance;
	}

	/** The statistics screen was opened. */
	public static void onStatsViewed(Context context) {
		EventLogger.logEvent(context, "i_stats", null);
	}

	/**
	 * The sums of the months that the last days touch, e.g. 30 days on the 10th of a month give
	 * this month and the one before.
	 */
	public final MonthlyStats loadStats(ContentResolver cr, int days) {
		MonthlyStats stats = new MonthlyStats();
		Time t = new Time();
		t.setToNow();
		stats.month = t.format("%Y-%m");
		t.set(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
		String first = t.format("%Y-%m");
		Cursor c = cr.query(MsContracts.MsTable.uri, COLUMNS, "type=0 and y_m>=? and y_m<=?",
				new String[] { first, stats.month }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					stats.totalAmount += c.getInt(0);
					stats.amount += c.getInt(1);
					stats.indirectAmount += c.getInt(2);
					stats.actualAmount += c.getInt(3);
					stats.feeAmount += c.getInt(4);
				}
			} finally {
				c.close();
			}
		}
		stats.calculate();
		stats.calculateSummary();
		return stats;
	}

	/**
	 * Asks the server where the user's savings rank on the given day ("yyyymmdd"); the answer is
	 * JSON with resultCode and desc, or null when the request fails.
	 */
	public final String requestRankRemind(String date, MonthlyStats stats, boolean international) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", AccountUtils.getSelfPhoneNumber());
		params.put("date", date);
		params.put("month", stats.month);
		params.put("all", String.valueOf(stats.totalAmount));
		params.put("youni", String.valueOf(stats.amount));
		params.put("sms", String.valueOf(stats.smsCount));
		params.put("international", String.valueOf(international));
		return HttpUtils.postForm(AppContext.getInstance(), RANK_REMIND_URL, params);
	}

	/** Sharing with friends needs an account and a network. */
	public static boolean isShareFriendEnabled(Context context) {
		return !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())
				&& ContactBackupRestore.NetworkUtils.isNetworkConnected(context);
	}

	/** Posts the statistics picture and its text to the user's friends; true on resultCode 0. */
	public static Boolean shareToFriends(Context context, String imagePath, String content) {
		try {
			ContentType text = ContentType.create("text/plain", "UTF-8");
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("phone", new StringBody(AccountUtils.getSelfPhoneNumber(), text));
			entity.addPart("content", new StringBody(content == null ? "" : content, text));
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				entity.addPart("image", new FileBody(new File(imagePath), ContentType.create("image/jpeg")));
			}
			HttpPost post = new HttpPost(HttpUtils.serverUrl(SHARE_FRIENDS_URL));
			post.setEntity(entity);
			String response = HttpUtils.execute(context, post);
			if (response != null && new JSONObject(response).optInt("resultCode", -1) == 0) {
				return Boolean.TRUE;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}
}
