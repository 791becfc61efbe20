package com.quararex.recommend.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;
import com.quararex.recommend.model.AppTask;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The saved app list and the download records, kept in memory and in a database.
 */
public final class AppDatabase extends SQLiteOpenHelper {
	private final ArrayList<AppTask> records = new ArrayList<AppTask>();
	private boolean loaded = false;

	AppDatabase(Context context) {
		super(context, "sdw_recommend.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE apps (id TEXT PRIMARY KEY, json TEXT)");
		db.execSQL("CREATE TABLE tasks (package TEXT PRIMARY KEY, appid TEXT, name TEXT, url TEXT,"
				+ " path TEXT, extra TEXT, status INTEGER, notification INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public final synchronized void saveApps(AppList list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("apps", null, null);
			for (AppInfo info : list) {
				ContentValues values = new ContentValues();
				values.put("id", info.id);
				values.put("json", info.toJson().toString());
				db.insert("apps", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

	public final synchronized AppList loadApps() {
		AppList list = new AppList();
		Cursor c = getReadableDatabase().query("apps", new String[] { "json" }, null, null, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				list.add(AppInfo.fromJson(new JSONObject(c.getString(0))));
			}
		} catch (Exception e) {
		} finally {
			c.close();
		}
		return list;
	}

	public final synchronized AppInfo loadAppInfo(String id) {
		Cursor c = getReadableDatabase().query("apps", new String[] { "json" }, "id = ?",
				new String[] { id }, null, null, null);
		try {
			return c.moveToFirst() ? AppInfo.fromJson(new JSONObject(c.getString(0))) : null;
		} catch (Exception e) {
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * All download records, read from the database the first time.
	 */
	public final synchronized ArrayList<AppTask> loadAll() {
		if (!loaded) {
			loaded = true;
			Cursor c = getReadableDatabase().query("tasks", null, null, null, null, null, "rowid");
			try {
				while (c.moveToNext()) {
					AppTask task = new AppTask();
					task.packageName = c.getString(c.getColumnIndex("package"));
					task.appId = c.getString(c.getColumnIndex("appid"));
					task.name = c.getString(c.getColumnIndex("name"));
					task.downloadUrl = c.getString(c.getColumnIndex("url"));
					task.filePath = c.getString(c.getColumnIndex("path"));
					task.extra = c.getString(c.getColumnIndex("extra"));
					task.status = c.getInt(c.getColumnIndex("status"));
					task.notificationId = c.getInt(c.getColumnIndex("notification"));
					records.add(task);
				}
			} finally {
				c.close();
			}
		}
		return new ArrayList<AppTask>(records);
	}

	public final synchronized AppTask find(String packageName) {
		loadAll();
		for (AppTask task : records) {
			if (task.packageName != null && task.packageName.equals(packageName)) {
				return task;
			}
		}
		return null;
	}

	public final synchronized AppTask findByKey(String appId) {
		loadAll();
		for (AppTask task : records) {
			if (task.appId != null && task.appId.equals(appId)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Stores the record, adding it to the records when it is new.
	 */
	public final synchronized void saveTask(AppTask task) {
		if (find(task.packageName) == null) {
			records.add(task);
		}
		ContentValues values = new ContentValues();
		values.put("package", task.packageName);
		values.put("appid", task.appId);
		values.put("name", task.name);
		values.put("url", task.downloadUrl);
		values.put("path", task.filePath);
		values.put("extra", task.extra);
		values.put("status", task.status);
		values.put("notification", task.notificationId);
		getWritableDatabase().insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Forgets the record in memory; the database keeps it.
	 */
	public final synchronized void removeRecord(String packageName) {
		AppTask task = find(packageName);
		if (task != null) {
			records.remove(task);
		}
	}

	public final synchronized void deleteRecord(String packageName) {
		removeRecord(packageName);
		getWritableDatabase().delete("tasks", "package = ?", new String[] { packageName });
	}
}
