/*
 * Shows SMS savings statistics for five consecutive months ending with the current one, or, when
 * fragmentMode is set, only hosts a StatsFragment in the content area. In the non-fragment path
 * onCreate builds one MonthlyStats and one MonthStatsView per month, keyed by a "YYYY-MM" tag. It
 * then starts two content-provider queries through StatsQueryHandler and a StatsLoadTask. Their
 * callbacks read the shared monthKeys, monthStats and monthViews and push results into the views
 * on the UI thread. A rank reminder is read from SharedPreferences, or fetched by RankRemindTask
 * until a request for today succeeds, and both tasks are cancelled in onDestroy.
 */
package com.quararex.youni.activities;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.sdw.woa.account.AccountManager;
import com.quararex.youni.R;
import com.quararex.youni.ActivityTracker;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.DragableSpace;
import com.quararex.youni.modules.stat.MonthlyStats;
import com.quararex.youni.modules.stat.MonthStatsView;
import com.quararex.youni.modules.stat.StatsFragment;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.MsContracts;
import com.quararex.youni.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivity extends FragmentActivity implements
		View.OnClickListener
{
	/**
	 * Month tags in display order, oldest first; index i matches monthViews[i] and is the lookup
	 * key into monthStats and into the loader result.
	 */
	String[] monthKeys = new String[5];
	/**
	 * Only read in onCreate; when true, none of the view, query or reminder setup in the other
	 * branch runs.
	 */
	private boolean fragmentMode = true;
	/** 各月统计数据 */
	private HashMap<String, MonthlyStats> monthStats = new HashMap<String, MonthlyStats>(5);
	/** 各月统计View布局 */
	MonthStatsView[] monthViews = new MonthStatsView[5];
	private Button backButton;
	/**
	 * Default preferences holding display_over_set_icon and the rank_remind_date /
	 * rank_remind_content pair that limits the reminder request to one success per day.
	 */
	private SharedPreferences prefs;
	private ImageView setNotifyIcon;
	private StatsQueryHandler queryHandler;
	private RankRemindTask rankRemindTask;
	private View rankRemindLayout;
	private TextView rankRemindContent;
	/** 月统计标题 */
	private Vector<String> monthTitles = new Vector<String>(7);
	/**
	 * Comma-separated quoted month tags, spliced into the IN clause of the per-month query.
	 */
	private String monthsQuery;
	private String userId;
	/**
	 * Chooses the money format over the amount format for the total line, and is passed to each
	 * MonthStatsView.
	 */
	private boolean useMoneyUnit;
	private StatsLoadTask loadTask;
	/**
	 * Today as yyyyMMdd; compared with rank_remind_date and sent with the rank request.
	 */
	private String todayDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView or the fragment add, because the window rejects feature
		// requests once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!fragmentMode) {
			setContentView(R.layout.stats_layout); // 设置presentation
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			useMoneyUnit = PhoneUtils.isInternational(this);
			userId = AccountManager.getInstance(getApplicationContext()).getUserId();
			String[] monthTags = getResources().getStringArray(R.array.month);
			String[] monthDisplay = getResources().getStringArray(
					R.array.stats_month);
			StringBuilder sb = new StringBuilder();
			// 设置第一个月为5个月前
			Time today = new Time();
			today.setToNow();
			todayDate = today.format("%Y%m%d");
			// Back up five months, wrapping into the previous year: for month index 2 the result
			// is -3, so month becomes 9 of the previous year.
			int month = today.month - 5;
			if (month < 0) {
				int day = today.monthDay;
				month = month + 12;
				int year = today.year - 1;
				today.set(day, month, year);
			} else {
				today.set(today.monthDay, month, today.year);
			}
			// The loop advances a month before formatting, so the five tags run from four months
			// ago to the current month; from start month 9 it yields 10, 11, then wraps to 0 of
			// the next year, then 1 and 2.
			for (int i = 0; i < 5; i++) {
				// 切换下个月
				month = today.month + 1;
				if (month > 11) {
					month = 0;
					// month is also reset to 0 because it indexes monthDisplay and monthTags
					// below.
					today.set(today.monthDay, 0, today.year + 1);
				} else {
					today.set(today.monthDay, month, today.year);
				}
				String tag = today.format("%Y-%m");
				MonthlyStats monthlyStats = new MonthlyStats();
				monthlyStats.month = tag;
				monthStats.put(tag, monthlyStats);
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append("'" + tag + "'"); // 查询条件字符串
				// 获取当前月份的Display
				monthViews[i] = new MonthStatsView(this, tag, monthDisplay[month], useMoneyUnit, userId);
				monthKeys[i] = tag;
				monthTitles.add(monthTags[month]); // 标题不进行特殊处理
			}
			// 增加总计和有你月统计标题
			monthTitles.add(getString(R.string.stats_sms_label));
			monthTitles.add(getString(R.string.stats_youni_label));

			monthsQuery = sb.toString();
			// initViews needs prefs and the five monthViews built above.
			initViews();

			queryHandler = new StatsQueryHandler(getContentResolver());
			// Token 1: one row per month, matched back to monthStats by its y_m value.
			String whereClause = "y_m in (" + monthsQuery
					+ ") and type=0";
			// 查询所有月份的详细数据
			queryHandler.startQuery(1, null, MsContracts.MsTable.uri, statsColumns,
					whereClause, null, null);
			// Token 2 reads these four columns by position into amount, indirectAmount,
			// actualAmount and feeAmount.
			String[] columns = new String[] { "sum_y_m_c",
					"sum_y_i_m_c", "sum_y_a_m_c",
					"sum_y_f_m_c", };
			// 查询所有短信的总数据
			queryHandler.startQuery(2, null, MsContracts.MsTable.uri, columns,
					"type=0", null, null);
			// 加载短信月统计
			loadTask = new StatsLoadTask();
			loadTask.execute();

			// A matching date means today's request already succeeded; empty stored content means
			// there was nothing to show or the user dismissed it.
			String todayDate2 = prefs.getString("rank_remind_date", "");
			if (todayDate2.equals(todayDate)) {
				String rankRemind = prefs.getString("rank_remind_content", "");
				if (!rankRemind.equals("")) { // 今日显示过才不需要再次显示
					showRankRemind(rankRemind);
				}
			} else { // 不是今日的不显示，确保每天最多显示一次。
				// 加载节省排名
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// Without a network no request is made and no date is stored, so a later open
				// today tries again.
				if (networkInfo != null && networkInfo.isAvailable()) {
					rankRemindTask = new RankRemindTask();
					rankRemindTask.execute();
				}
			}
			findViewById(R.id.tab_title);
			TopBackgroundManager.prepare();
			// 通知统计模块
			com.quararex.youni.modules.stat.StatsManager.onStatsViewed(this);
		} else {
			// Fragment lazy init
			StatsFragment statsFragment = (StatsFragment) getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getSimpleName());
			// Looking up by tag first keeps a recreated activity from stacking a second fragment
			// over the restored one.
			if (statsFragment == null) {
				statsFragment = StatsFragment.newInstance(getIntent());
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, statsFragment, StatsFragment.class.getSimpleName());
				ft.commit();
			}
		}
	}

	/**
	 * Binds the buttons, page dots, month pages and reminder views; must run after monthViews is
	 * filled and before showRankRemind, which uses rankRemindLayout and rankRemindContent.
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		Button setBtn=(Button) findViewById(R.id.setBtn);
		setBtn.setOnClickListener(this);
		setNotifyIcon = (ImageView) findViewById(R.id.setNotifyIv);
		// Defaults to visible; pressing the settings button stores false, so later opens hide it.
		if (prefs.getBoolean("display_over_set_icon", true)) {
			setNotifyIcon.setVisibility(View.VISIBLE);
		} else {
			setNotifyIcon.setVisibility(View.GONE);
		}
		statsDots[0] = findViewById(R.id.statsDot1);
		statsDots[1] = findViewById(R.id.statsDot2);
		statsDots[2] = findViewById(R.id.statsDot3);
		statsDots[3] = findViewById(R.id.statsDot4);
		statsDots[4] = findViewById(R.id.statsDot5);

		DragableSpace draggableSpace = ((DragableSpace) findViewById(R.id.statsDragableSpace));
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.plugin_bg_png);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		bitmapDrawable.setDither(true);
		draggableSpace.setBackgroundDrawable(bitmapDrawable);

		// Page i is monthViews[i], so a screen index and a dot index both map to monthKeys[i].
		for (int i = 0; i < 5; i++) {
			draggableSpace.addView(monthViews[i].getView());
		}
		draggableSpace.setOnScreenChangeListener(new DragableSpace.OnScreenChangeListener() {
			@Override
			public final void onScreenChanged(int index) {
				// Selects only the dot whose index equals the shown page.
				final int N = statsDots.length;
				for (int i = 0; i < N; i++) {
					if (index == i) {
						statsDots[i].setSelected(true);
					} else {
						statsDots[i].setSelected(false);
					}
				}
			}
		});
		int index = draggableSpace.getCurrentScreen();
		// Marks the dot for the page shown at start.
		statsDots[index].setSelected(true);
		rankRemindLayout = findViewById(R.id.rankRemindLayout);
		// 删除提醒
		Button deleteBtn = (Button) findViewById(R.id.deletebtn);
		deleteBtn.setOnClickListener(this);
		rankRemindContent = (TextView) findViewById(R.id.contentTv);

	}

	/**
	 * Five page indicators, one per month page, filled in initViews.
	 */
	private View[] statsDots = new View[5];

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.unregister(this);
		// cancel(true) keeps onPostExecute from running after the activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (rankRemindTask != null) {
			rankRemindTask.cancel(true);
		}
	}

	/** 月统计查询的列 */
	private static final String[] statsColumns = { "a_m_c",
			"y_m_c",
			"y_i_m_c",
			"y_a_m_c",
			"y_f_m_c",
			"y_m" };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.setBtn:
			startActivity(new Intent(this, SettingsOverRemindActivity.class));
			// Hide the hint once and persist false so initViews keeps it hidden on later opens.
			if (setNotifyIcon.getVisibility() == View.VISIBLE) {
				setNotifyIcon.setVisibility(View.GONE);
				prefs.edit().putBoolean("display_over_set_icon", false)
						.commit();
			}
			break;
		case R.id.deletebtn:
			rankRemindLayout.setVisibility(View.GONE);
			// Only the content is cleared; rank_remind_date stays today, so reopening today
			// neither shows the reminder nor requests it again.
			prefs.edit().putString("rank_remind_content", "").commit();
			break;
		default:
			break;
		}
	}

	final class RankRemindTask extends AsyncTask<Object, Object, Object> {
		private RankRemindTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return loadRankRemind();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// null means there is no reminder, and nothing is shown.
			final String remind = (String) result;
			if (remind != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRankRemind(remind);
					}
				});
			}
		}

		/**
		 * Sends local stats from StatsManager.loadStats with todayDate and expects JSON with
		 * resultCode and an optional desc. Only resultCode 0 records today's date, so an empty,
		 * failed or unparsable reply lets a later open retry. desc is stored and returned when
		 * present; otherwise null is returned.
		 */
		private String loadRankRemind() {
			MonthlyStats localStats = com.quararex.youni.modules.stat.StatsManager
					.getInstance().loadStats(getContentResolver(), 30);
			String content = com.quararex.youni.modules.stat.StatsManager
					.getInstance().requestRankRemind(todayDate, localStats, false);
			String remind = null;
			if (!TextUtils.isEmpty(content)) {
				JSONObject json;
				try {
					json = new JSONObject(content);
					int resultCode = json.getInt("resultCode");
					if (resultCode == 0) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("rank_remind_date", todayDate);
						if (json.has("desc")) {
							remind = json.getString("desc");
							editor.putString("rank_remind_content", remind);
						}
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return remind;
		}
	}

	/**
	 * 展现排名提醒
	 * 
	 * @param content
	 *            提醒内容
	 */
	final void showRankRemind(String content) {
		// Empty content leaves the reminder layout as it was.
		if (content == null || "".equals(content)) {
			return;
		}
		rankRemindLayout.setVisibility(View.VISIBLE);
		rankRemindContent.setText(content);
	}

	/**
	 * 后台加载各月统计列表，按月份分隔，初始化的时候调用.
	 */
	final class StatsLoadTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... params) {
			// The result maps month tags from monthKeys to string lists, handed to the matching
			// view as contacts.
			return com.quararex.youni.modules.StatsDataLoader.load(getApplicationContext(), monthKeys);
		}

		@Override
		protected final void onPostExecute(Object result) {
			@SuppressWarnings("unchecked")
			final HashMap<String, ArrayList<String>> map = (HashMap<String, ArrayList<String>>) result;
			// isFinishing skips views of a closing activity; a null map leaves the views
			// untouched.
			if (isFinishing() || map == null) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					final int N = monthKeys.length;
					for (int i = 0; i < N; i++) {
						String key = monthKeys[i];
						// A month missing from the map passes null to setContacts.
						ArrayList<String> contacts = map.get(key);
						monthViews[i].setContacts(contacts);
					}
				}
			});
		}
	}

	/**
	 * Handles both queries on the thread that created it, here the UI thread: token 1 carries the
	 * per-month rows and token 2 the overall totals.
	 */
	private final class StatsQueryHandler extends AsyncQueryHandler {

		public StatsQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			// y_m is the sixth of statsColumns, so it is read at index 5; indexes 0 to 4 follow
			// statsColumns order.
			final int columnCount = 6;
			if (token == 1) {
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String keyMonth = cursor
								.getString(columnCount - 1);
						MonthlyStats stats = monthStats
								.get(keyMonth);
						// Rows for months outside monthStats are skipped; months with no row keep
						// a fresh MonthlyStats.
						if (stats != null) {
							stats.totalAmount = (cursor.getInt(0));
							stats.amount = (cursor.getInt(1));
							stats.indirectAmount = (cursor.getInt(2));
							stats.actualAmount = (cursor.getInt(3));
							stats.feeAmount = (cursor.getInt(4));
							stats.calculate();
							stats.calculateSummary();
						}
					}
					cursor.close();
				}

				// Flattens to ten values, smsCount then amount for each month, oldest first, and
				// passes them unchanged to every view's setChart.
				Vector<Integer> yMs = new Vector<Integer>(10);
				String[] arr = monthKeys;
				int j = 0;
				final int J = arr.length;
				while (j < J) {
					String month = arr[j];
					// Never null, because onCreate put every monthKeys entry into monthStats.
					MonthlyStats mth = monthStats.get(month);
					yMs.add(Integer.valueOf(mth.smsCount));
					yMs.add(Integer.valueOf(mth.amount));
					++j;
				}

				final MonthStatsView[] views = monthViews;
				int i = 0;
				final int length = views.length;
				while (i < length) {
					MonthStatsView monthView = views[i];
					String monthKey = monthView.getMonth();
					MonthlyStats statsData = monthStats.get(monthKey);
					monthView.setStats(statsData); // 更新对应月统计
					// The last argument is the view's position counted from 1.
					monthView.setChart(yMs, monthTitles, i + 1);
					// 打点统计 显示本月短信
					if (i == length - 1) {
						EventLogger
								.logEventValue(getApplicationContext(),
										"stats_c_month_sms",
										null,
										new StringBuilder(
												String.valueOf(statsData.smsCount))
												.toString());
					}
					++i;
				}
			} else if (token == 2) {
				// A missing or empty cursor leaves totalData as a fresh MonthlyStats.
				MonthlyStats totalData = new MonthlyStats();
				if (cursor != null && cursor.moveToFirst()) {
					totalData.amount = (cursor.getInt(0));
					totalData.indirectAmount = (cursor.getInt(1));
					totalData.actualAmount = (cursor.getInt(2));
					totalData.feeAmount = (cursor.getInt(3));
				}
				if (cursor != null) {
					cursor.close();
				}
				// 重绘所有View
				final MonthStatsView[] views = monthViews;
				final int viewCount = views.length;
				// One total string shared by all five views: the money form from getMoney() when
				// useMoneyUnit is set, otherwise the raw amount.
				String averageCost = useMoneyUnit ? getString(
						R.string.stats_money, totalData.getMoney())
						: getString(R.string.stats_money_i, totalData.amount);
				int j = 0;
				while (j < viewCount) {
					MonthStatsView mthView = views[j];
					mthView.setTotalMoney(averageCost);
					j++;
				}
			}
		}
	}
}
