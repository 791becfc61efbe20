/*
 * Shows the stored download records in a list and lets the user pause, resume, restart, install or
 * delete each one, either by tapping a row or through its long-press context menu. onCreate loads
 * the records into a DownloadAdapter, registers the list for context menus and schedules the
 * delayed refresher. Each action changes the task's status or the stores held by AppManager, and
 * most then post message 0 to the handler. A task's status decides its actions: 0 allows pause, 1
 * or 3 allow continue or restart, and 2 allows install, with a tap running the first of these.
 * getInstance exposes the most recent live instance, and handleResult installs an APK when a
 * download reports back.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.common.task.ResponseListener;
import com.quararex.common.task.TaskExecutor;
import com.quararex.lib.core.TaskHandle;
import com.quararex.recommend.model.AppTask;
import com.quararex.recommend.util.ImageOptions;
import com.quararex.recommend.util.ResourceUtil;
import com.quararex.recommend.adapter.DownloadAdapter;
import com.quararex.recommend.download.DownloadTask;
import com.quararex.recommend.manager.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadActivity extends Activity implements AdapterView.OnItemClickListener, ResponseListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed. So if a second DownloadActivity is created before the first is destroyed, the
	 * first one's onDestroy leaves the second published.
	 */
	private static DownloadActivity currentInstance = null;
	/**
	 * Messages posted here are handled by RefreshHandler. The pause, continue, restart and delete
	 * actions each post one after they change a task.
	 */
	Handler handler = new RefreshHandler(this);
	/**
	 * Runs once, 2000 ms after onCreate, through handler.postDelayed, and is scheduled only when
	 * the list view was found.
	 */
	private Runnable delayedRefresher = new RefreshTask(this);
	private ListView listView = null;
	DownloadAdapter downloadAdapter = null;

	private android.view.View.OnClickListener backClickListener = new ButtonClickListener(this);

	/**
	 * 下载列表界面展开，创建一些数据和定义监听器
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//加载下载列表布局
		setContentView(ResourceUtil.layout(DownloadActivity.this, "sdw_recommend_download_list"));
		//指定当前实例
		DownloadActivity.currentInstance = this;
		//获取列表的布局视图
		listView = (ListView) findViewById(ResourceUtil.id(this, "download_list"));

		//如果列表Id获取不到
		if (listView == null) {
			// With no list view there is nothing to fill, so the empty-state layout is shown and
			// downloadAdapter stays null. That makes refreshList and onItemClick do nothing, and
			// it also skips wiring the back button and scheduling the delayed refresh.
			setListVisible(false);
			return;
		}
		//获取下载记录
		ArrayList<AppTask> records = AppManager.getInstance().downloadRecords.loadAll();
		downloadAdapter = new DownloadAdapter(DownloadActivity.this);
		//放进适配器中
		downloadAdapter.setData(records);
		//为列表指定适配器
		listView.setAdapter(downloadAdapter);
		//列表子项点击时候的监听器
		listView.setOnItemClickListener(this);
		//注册ContextMenu
		registerForContextMenu(listView);

		//如果下载记录为空，设置不可见
		if (records == null || records.size() == 0) {
			setListVisible(false);
		} else {
			setListVisible(true);
		}
		//返回按钮的点击处理函数
		Button backBtn = (Button) findViewById(ResourceUtil.id(this, "back"));
		if (backBtn != null) {
			backBtn.setOnClickListener(new BackButtonListener(this));
		}
		handler.postDelayed(delayedRefresher, 2000);
	}

	/**
	 *显示或隐藏下载列表布局
	 */
	private void setListVisible(boolean flag) {

		// The list container and the no-record container are always switched opposite each other,
		// and either one is skipped if the layout lacks it.
		LinearLayout view = (LinearLayout) findViewById(ResourceUtil.id(this, "layout_listview"));

		LinearLayout recardview = (LinearLayout) findViewById(ResourceUtil.id(this, "layout_norecord"));
		if (flag == true) {
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}

			if (recardview != null) {
				recardview.setVisibility(View.GONE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}

			if (recardview != null) {
				recardview.setVisibility(View.VISIBLE);
			}
		}
		return;
	}

	/**
	 * Returns null before the first onCreate and after the published instance has been destroyed.
	 */
	public static DownloadActivity getInstance() {
		return currentInstance;
	}

	/**
	 * Only a response whose tasktype is 104 and whose path is non-blank leads to an install. A
	 * missing tasktype is logged, and every other type is ignored; the Integer is unboxed for the
	 * comparison only after the null check.
	 */
	@Override
	public final void handleResult(Map resp) {
		//这里只看Path，因为是启动APK
		Integer tasktype = (Integer) resp.get("tasktype");

		if (tasktype == null) {
			Log.d("Rmd1.0.4 fix3","can't find type in response type");
		} else {
			if (tasktype == 104) {
				String value = (String) resp.get("path");
				if (value != null && !value.trim().equalsIgnoreCase("")) {
					ResourceUtil.install(DownloadActivity.this,DownloadActivity.this, value, false);
				}
			}
		}
	}

	/**
	 * Posts to the handler only once onCreate has built the adapter, so a call on an instance
	 * whose list view was missing has no effect.
	 */
	public final void refreshList() {
		//更新Adapter
		if (downloadAdapter != null) {
			handler.sendEmptyMessage(0);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean isProcessed = false;
		// The row id from the menu info, cast to int, is used as the adapter index. A null item
		// returns false so the event is passed on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long id = info.id;
		AppTask task = downloadAdapter.getItem((int) id);
		if(task == null){
			return false;
		}

		isProcessed = true;
		// Item ids match those added in onCreateContextMenu: 2 pause, 3 continue, 4 delete, 5
		// restart, 6 install. Any other id still returns true.
		switch (item.getItemId()) {
		case 2:{
			pauseDownload(task);
			break;
		}
		case 3:{
			continueDownload(task);
			break;
		}
		case 5:{
			//重新下载
			if (task != null) {
				// Restart happens only while the task lookup still knows the package. The old
				// notification and download record are dropped, and a fresh DownloadTask with the
				// same URL, package, name and extra is handed to TaskExecutor with auto-start off.
				// The row is then marked status 0.
				AppTask search = AppManager.getInstance().getTaskLookup().find(task.packageName);
				if(search != null){
					NotificationManager manager = (NotificationManager) getApplicationContext()
							.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					manager.cancel(task.notificationId);
					AppManager.getInstance().downloadRecords.removeRecord(task.packageName);
					DownloadTask t = new DownloadTask(AppManager.getInstance().getContext(), DownloadActivity.this);
					t.setUrl(task.downloadUrl);
					t.setOptions(ImageOptions.getDefault());
					t.setAutoStart(false);
					t.setFileInfo(task.packageName, task.name);
					t.setExtra(task.extra);
					// start
					TaskExecutor.execute(t,null,false);
					task.status = 0;
					DownloadActivity.this.handler.sendEmptyMessage(0);
					Log.d("Rmd1.0.4 fix3","ReDownload URL:");
					Log.d("Rmd1.0.4 fix3",task.downloadUrl);
				}
			}

			break;
		}
		case 6:{
			//安装软件
			String filePath = task.filePath;
			//启动Apk
			if (filePath != null) {
				ResourceUtil.install(DownloadActivity.this,DownloadActivity.this, filePath, false);
			}
			break;
		}
		// Deletion first pauses the download, which also saves it to the database. It then removes
		// the file, the in-memory record and the database row, and cancels the task's
		// notification. If the adapter then reports no items, the empty-state layout is shown.
		case 4:
			//在此界面删除
			pauseDownload(task);
			File file = new File(task.filePath);
			try {
				// If delete throws, the file is queued with deleteOnExit instead.
				file.delete();
			} catch (Exception e) {
				file.deleteOnExit();
			} finally {
				try {
					file.exists();
				} catch (Exception ex) {
				}
			}
			if (AppManager.getInstance().downloadRecords != null) {
				AppManager.getInstance().downloadRecords.removeRecord(task.packageName);
			}
			AppManager m = AppManager.getInstance();
			m.getDatabase().deleteRecord(task.packageName);
			DownloadActivity.this.handler.sendEmptyMessage(0);
			//删除通知
			NotificationManager manager = (NotificationManager) getApplicationContext()
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			manager.cancel(task.notificationId);
			if (downloadAdapter.getCount() == 0) {
				setListVisible(false);
			}
			break;
		}
		return isProcessed;
	}

	/**
	 * 暂停下载
	 */
	private void pauseDownload(AppTask task) {

		// Status becomes 1 and a refresh is posted only when TaskExecutor still holds a handle
		// under the task's notification id. The task is saved to the database either way, so
		// without a handle its unchanged status is written back.
		if (task != null) {
			// pause current
			TaskHandle handle = TaskExecutor.getInstance().getTask(task.notificationId);
			if (handle != null) {
				handle.pause();
				task.status = 1;
				this.handler.sendEmptyMessage(0);
			}
			// update db
			AppManager m = AppManager.getInstance();
			m.getDatabase().saveTask(task);
		}
	}

	/**
	 * 继续下载
	 */
	private void continueDownload(AppTask task) {

		if (task != null) {
			// Unlike restart, the new DownloadTask auto-starts and goes to TaskExecutor.resumeTask
			// under the existing notification id. Nothing happens if the task lookup no longer
			// knows the package. Status 0 afterwards makes the row offer pause again.
			AppTask search = AppManager.getInstance().getTaskLookup().find(task.packageName);
			if(search != null){
				DownloadTask t = new DownloadTask(AppManager.getInstance().getContext(), DownloadActivity.this);
				t.setUrl(task.downloadUrl);
				t.setOptions(ImageOptions.getDefault());
				t.setAutoStart(true);
				t.setFileInfo(task.packageName, task.name);
				t.setExtra(task.extra);
				// start
				TaskExecutor.resumeTask(task.notificationId, t);
				task.status = 0;
				this.handler.sendEmptyMessage(0);
				Log.d("Rmd1.0.4 fix3","Continue Download URL:");
				Log.d("Rmd1.0.4 fix3",task.downloadUrl);
			}

		}

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		// A menu info that is not an AdapterContextMenuInfo is logged and leaves the menu without
		// items.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("Rmd1.0.4 fix3","bad menuInfo", e);
			return;
		}

		AppTask filter = null;
		ListAdapter adapter = listView.getAdapter();
		filter = (AppTask) adapter.getItem(info.position);

		// Status 0 offers pause and delete; 1 or 3 offer continue, restart and delete; 2 offers
		// install and delete. Any other status adds no items.
		if (filter != null) {
			int status = filter.status;
			if (status == 0) {
				menu.add(0, 2, 0, "暂停下载");
				menu.add(0, 4, 0, "删除该软件");
			} else if (status == 3 || status == 1) {
				menu.add(0, 3, 0, "继续下载");
				menu.add(0, 5, 0, "重新下载");
				menu.add(0, 4, 0, "删除该软件");
			} else if (status == 2) {
				menu.add(0, 6, 0, "安装软件");
				menu.add(0, 4, 0, "删除该软件");
			}
		}
	}

	protected void onDestroy() {

		super.onDestroy();
		if (DownloadActivity.currentInstance == this) {
			DownloadActivity.currentInstance = null;
		}
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {

		if (downloadAdapter != null) {
			// The index must lie in 0..count-1. For example, with 3 rows, positions 0 to 2 pass
			// and position 3 is ignored.
			if (downloadAdapter.getCount() != 0 && position <= (downloadAdapter.getCount() - 1)) {
				AppTask task = downloadAdapter.getItem(position);
				if (task != null) {
					if (task.status == 0) {
						pauseDownload(task);
					} else if (task.status == 1 || task.status == 3) {
						continueDownload(task);
					} else if (task.status == 2) {
						// do install
						ResourceUtil.install(DownloadActivity.this,DownloadActivity.this, task.filePath, false);
					}
				}
			}
		}

	}

}
