package com.quararex.recommend.manager;

import android.content.Context;

import com.quararex.recommend.model.AppList;

/**
 * The recommendation screens' shared state: the app list in memory and the saved records.
 */
public final class AppManager {
	private static final AppManager instance = new AppManager();

	private Context context;
	private AppDatabase database;

	/** The app list shown; empty until loaded. */
	public AppList appList = new AppList();
	public AppDatabase taskList;
	public AppDatabase downloadRecords;

	public static AppManager getInstance() {
		return instance;
	}

	public final synchronized void init(Context context) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
			database = new AppDatabase(this.context);
			taskList = database;
			downloadRecords = database;
		}
	}

	public final Context getContext() {
		return context;
	}

	public final AppDatabase getDatabase() {
		return database;
	}

	public final AppDatabase getRepository() {
		return database;
	}

	public final AppDatabase getTaskLookup() {
		return database;
	}

	public final AppList getAppListRef() {
		return appList;
	}

	/**
	 * Takes the saved list when nothing is in memory.
	 */
	public final void refreshAppList() {
		if (database != null && (appList == null || appList.isEmpty())) {
			appList = database.loadApps();
		}
	}

	public final void setAppList(AppList list) {
		appList = list;
		if (database != null) {
			database.saveApps(list);
		}
	}
}
