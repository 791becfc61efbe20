/*
 * Shows the list of recommended apps and opens AppDetailActivity for the tapped item. onCreate
 * runs the RecommendHelper setup and registers the package receiver. It then shows the in-memory
 * list, or the list after refreshAppList, or starts AppListLoader when neither has items and no
 * local data was found. Loader and download results come back through handleResult. Type 102
 * success calls showList, type 102 failure shows an error text, and type 104 follows the same
 * install and failure handling as the detail screen.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.common.task.ErrorMessages;
import com.quararex.common.task.ResponseListener;
import com.quararex.common.task.TaskExecutor;
import com.quararex.common.util.ToastUtil;
import com.quararex.recommend.RecommendHelper;
import com.quararex.recommend.adapter.AppListAdapter;
import com.quararex.recommend.loader.AppListLoader;
import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.model.AppTask;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.stats.StatsReporter;
import com.quararex.recommend.util.ResourceUtil;

import java.util.Map;

public class AppListActivity extends Activity implements AdapterView.OnItemClickListener, ResponseListener  {
	/**
	 * Cleared without any check in onDestroy, unlike the detail activity's pointer.
	 */
	private static AppListActivity instance = null;

	public static AppListActivity getInstance() {
		return instance;
	}

	private View loadingView;
	private ListView listView = null;
	/**
	 * The list that adapter rows and click positions refer to. Either showList or the cache branch
	 * of onCreate sets it.
	 */
	private AppList cachedList = null;
	private AppListAdapter adapter = null;

	private long startTime = 0;
	/**
	 * Set when onCreate shows a list itself. showList sends its load-time and success stats only
	 * while this is false, so those stats come from a list that arrived through the loader.
	 */
	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.layout(this, "sdw_recommend_list"));
		startTime = System.currentTimeMillis();
		instance = this;
		Button btn = (Button) this.findViewById(ResourceUtil.id(this, "back"));
		if (btn != null) {
			btn.setOnClickListener(new ListBackListener(this));
		}
		loadingView = this.findViewById(ResourceUtil.id(this, "loading"));
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}

		listView = (ListView) this.findViewById(ResourceUtil.id(this,
				"app_list"));
		// Built even when listView is missing, because showList calls setData on it without
		// checking.
		adapter = new AppListAdapter(getApplicationContext(), this);
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setVisibility(View.GONE);
			listView.setOnItemClickListener(this);
		}

		Context context = getApplicationContext();
		// Captured before initData runs. It decides later whether the loader is started when no
		// list is available.
		boolean flag = RecommendHelper.checkLocalData(context, this);

		RecommendHelper.initData(context, this);

		RecommendHelper.initImages(context, this);

		RecommendHelper.initStats(context, this);

		RecommendHelper.initReceivers(context, this);
		// Registers the shared receiver instance. onDestroy registers it again with the same
		// filter.
		PackageInfoReceiver.register(this);
		StatsReporter.reportEvent("into_listActivity");

		AppList list = AppManager.getInstance().appList;

		// Chooses the data source in this order: the in-memory list, then the list returned after
		// refreshAppList, then an asynchronous load.
		if (list != null && list.size() > 0) {
			loaded = true;
			showList();
		} else {
			AppManager.getInstance().refreshAppList();
			cachedList = AppManager.getInstance().getAppListRef();
			if (cachedList != null && cachedList.size() > 0) {
				// show saved datas.
				if (cachedList != null && cachedList.size() > 0) {

					if (loadingView != null) {
						loadingView.setVisibility(View.GONE);
					}

					if (listView != null) {
						listView.setVisibility(View.VISIBLE);
						adapter.setData(cachedList);
					}
					loaded = true;
					StatsReporter.report("list_loadtime",
							String.valueOf(System.currentTimeMillis()
									- startTime));
				}

			} else {
				// nothing cached: load the list unless local data was found
				if (!flag) {
					// Runs only when both lists are empty and checkLocalData returned false. The
					// outcome arrives in handleResult as task type 102.
					TaskExecutor.execute(new AppListLoader(context, this),
							ResourceUtil.taskKey(context), true);
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Registers the receiver again through the application context, using the filter stored by
		// register.
		PackageInfoReceiver.reRegister(this);
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Accepts positions 0 to size-1, so a list of 5 accepts 0 to 4. It relies on cachedList
		// having been set before any click.
		if (position <= cachedList.size() - 1) {
			AppInfo appInfo = cachedList.get(position);
			if (appInfo != null) {
				Intent intent = new Intent(this, AppDetailActivity.class);
				intent.putExtra("appid", appInfo.id);
				intent.putExtra("appname", appInfo.name);
				startActivity(intent);
			}
		}

	}

	@Override
	public final void handleResult(Map result) {
		// Results without a tasktype are ignored. An errcode of 1 takes the success branch and
		// everything else takes the failure branch.
		Integer type = (Integer) result.get("tasktype");
		if (type == null) {
			return;
		}
		Integer errCode = (Integer) result
				.get("errcode");
		if (errCode != null && errCode == 1) {

			if (type == 104) {
				String path = (String) result.get("path");
				if (path == null || path.trim().equalsIgnoreCase("")) {
					return;
				}
				ResourceUtil.install(this, this, path, false);
			} else if (type == 102) {
				// A successful type 102 load shows the freshly stored list, and the list's stats
				// are reported when nothing was shown yet.
				showList();
			}
		} else {
			if (type == 104) {
				// Same flow as the detail screen, except that the direct-install stats use the app
				// looked up by appkey in AppManager's list.
				if (errCode != null && errCode == 110) {
					Integer code = (Integer) result
							.get("errcode");
					if (code == null
							|| code != 1) {
						if (code == 110) {
							Message message = new Message();
							message.what = 0;
							if (result.get("path") != null) {
								message.obj = result
										.get("path");
							}
							handler.sendMessage(message);

							String appId = (String) result
									.get("appkey");
							if (appId != null) {
								AppInfo appInfo = AppManager.getInstance().appList
										.findById(appId);
								if (appInfo != null) {
									if (appInfo.type == 1) {
										StatsReporter
												.report(
														"download_install_direct",
														appInfo.id);
									} else if (appInfo.type == 0) {
										StatsReporter
												.report(
														"update_install_direct",
														appInfo.id);
									}
								}
							}
						} else {

							String appId = (String) result
									.get("appkey");
							AppTask task = AppManager.getInstance().taskList
									.findByKey(appId);
							if (task != null) {
								task.status = 3;
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							return;
						}
					}
					Message message2 = new Message();
					message2.what = 3;
					handler.sendMessage(message2);
				} else {

					String appId = (String) result
							.get("appkey");
					if (appId != null) {
						AppInfo appInfo = AppManager.getInstance()
								.getAppListRef().findById(appId);
						if (appInfo != null && appInfo.name != null) {
							ToastUtil.show(this, appInfo.name + "下载失败，请稍后重试");
							return;
						}
					}
					ToastUtil.show(this, "下载失败，请稍后重试");
				}
			} else if (type == 102) {
				// Puts the error text for errCode in the loading view's text, which stays visible
				// because the list stays hidden.
				TextView tView = (TextView) this
						.findViewById(ResourceUtil.id(this, "loadingTextView"));
				if (tView != null) {
					tView.setText(ErrorMessages.getMessage(errCode));
				}
				StatsReporter.reportEvent("open_listFailed");
			}
		}
	}

	public final void showList() {
		// Reads the current list from AppManager each time. An empty or null list leaves the
		// loading view shown and the list hidden.
		cachedList = AppManager.getInstance().getAppListRef();
		if (cachedList != null && cachedList.size() > 0) {

			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}

			adapter.setData(cachedList);

			if (listView != null) {
				// The adapter is set on the list again, and the list is made visible, after new
				// data is assigned.
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
			}
		}
		if (!loaded) {
			StatsReporter.report("list_loadtime", String
					.valueOf(System.currentTimeMillis() - startTime));
			StatsReporter.reportEvent("open_listSuccess");
		}
	}

	/**
	 * Receives message codes 0, 1 and 3 from handleResult.
	 */
	private Handler handler = new ListHandler(this);
}
