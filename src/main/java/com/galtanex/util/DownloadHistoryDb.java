/*
 * Keeps one table of download records in a SQLite database through SQLiteOpenHelper.
 * queryByPkgName loads every row for a package into DownloadRecord objects, parsing the date
 * strings back. The other lookups build on it: getValidRecord and renewRecord work on the first
 * row returned, and deleteByPkgName removes each row by id. insert writes a new row with only a
 * start time. renewRecord then stamps the finish time through update, and getValidRecord accepts a
 * row for ten minutes after that finish time.
 */
package com.galtanex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.galtanex.model.DownloadRecord;

/**
 * Keeps download records by package name in the "galtanex" database; dates are stored as text in the
 * form yyyy-MM-dd HH:mm:ss.
 */
public final class DownloadHistoryDb extends SQLiteOpenHelper {

	/**
	 * Writable handle that only insert keeps; it is reopened when null or closed, because
	 * queryByPkgName closes the database after each query.
	 */
	private SQLiteDatabase database;
	
	/**
	 * The three times are stored as text; the finish and install columns stay null until update
	 * writes them.
	 */
	private String createTableSql = "create table downloadhistory(_id integer primary key autoincrement, "
            + "pkgname text, apkfilename text, pkgid text, downloadstarttime DATETIME, "
            + "downloadfinishtime DATETIME, installtime DATETIME)";
	private String tableName = "downloadhistory";
	private String idColumn = "_id";
	private String pkgNameColumn = "pkgname";
	private String apkFileNameColumn = "apkfilename";
	private String pkgIdColumn = "pkgid";
	private String startTimeColumn = "downloadstarttime";
	private String finishTimeColumn = "downloadfinishtime";
	private String installTimeColumn = "installtime";
	
	
	public DownloadHistoryDb(Context context) {
		// Schema version 3; raising it runs onUpgrade, which drops all stored history.
		super(context, "galtanex", null, 3);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createTableSql);
    }
	
	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Rows are discarded, not migrated: the table is rebuilt empty.
		database.execSQL("drop table if exists downloadhistory");
		onCreate(database);
	}
	
	public final List<DownloadRecord> queryByPkgName(String pkgName) {
		List<DownloadRecord> result = new ArrayList<DownloadRecord>();
		
		SQLiteDatabase db = this.getReadableDatabase();
	    // With no orderBy the row order is SQLite's own, and callers that take element 0 depend on
	    // it.
	    Cursor c = db.query(this.tableName, null,
	    		this.pkgNameColumn + "=?", 
	    		new String[] {pkgName},
	    		null, //groupBy
	    		null, //having
	    		null);//orderBy
	    if (c.moveToFirst()) {
	    	
	    	do {
	    		DownloadRecord rec = new DownloadRecord();
	    		rec.id = c.getInt(c.getColumnIndex(this.idColumn));
	    		rec.pkgName = c.getString(c.getColumnIndex(this.pkgNameColumn));
	    		rec.apkFileName = c.getString(c.getColumnIndex(this.apkFileNameColumn));
	    		rec.pkgId = c.getString(c.getColumnIndex(this.pkgIdColumn));
	    		
	    		//下载开始时间
	    		String startTime = c.getString(c.getColumnIndex(this.startTimeColumn));
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		// A null or unparseable column leaves that date null instead of failing the whole
	    		// row.
	    		try { rec.downloadStartTime = sdf.parse(startTime); } catch(Exception e) {}
	    		//下载结束时间
	    		try { rec.downloadFinishTime = sdf.parse(c.getString(c.getColumnIndex(this.finishTimeColumn))); } catch(Exception e) {}
	    		//安装时间
	    		try { rec.installTime = sdf.parse(c.getString(c.getColumnIndex(this.installTimeColumn))); } catch(Exception e) {}
    		    
	    		result.add(rec);
	    	} while(c.moveToNext());
	    }
	    // This closes the database for the whole helper, so the next call has to open it again.
	    c.close();
	    db.close();
	    
	    return result;
	}
	
	/**
	 * 获取在10min内有效的单元记录，否则返回null以表示无此有效记录
	 */
	public final DownloadRecord getValidRecord(String pkgName) {
		List<DownloadRecord> list = this.queryByPkgName(pkgName);
		if(list.size() == 0) {
			return null;
		} else {
			DownloadRecord rec = list.get(0);
			//尚未下载完成的记录视为无效
			if(rec.downloadFinishTime == null) {
				return null;
			}
			//如果在10min内有效
			long interval = System.currentTimeMillis() - rec.downloadFinishTime.getTime();
			// Finished 9 minutes ago gives 540000 ms, which is under 600000, so the record is
			// returned; at exactly 600000 it is rejected. A finish time in the future gives a
			// negative interval and also counts as valid.
			if(interval >= 10 * 60 * 1000) {
				return null;
			} else {
				return list.get(0);
			}
		}
	}
	
	/**
	 * Writes only the package name, file name, package id and start time, so downloadStartTime
	 * must not be null or format throws. Returns the new row id, or -1 if the insert fails.
	 */
	public final long insert(DownloadRecord rec) {
		long id = -1;
		
		if(this.database == null || !this.database.isOpen()) {
			this.database = this.getWritableDatabase();
		}
		
		SQLiteDatabase db = this.database;
		ContentValues cv = new ContentValues();
		cv.put(this.pkgNameColumn, rec.pkgName);
		cv.put(this.apkFileNameColumn, rec.apkFileName);
		cv.put(this.pkgIdColumn, rec.pkgId);
		String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rec.downloadStartTime);
		cv.put(this.startTimeColumn, startTime);
		id = db.insert(this.tableName, null, cv);
		return id;
	}
	
	/**
	 * Setting the finish time to now makes getValidRecord accept this row for the next ten
	 * minutes; returns null when the package has no rows.
	 */
	public final DownloadRecord renewRecord(String pkgName) {
		List<DownloadRecord> list = this.queryByPkgName(pkgName);
		if(list.size() == 0) {
			return null;
		} else {
			DownloadRecord rec = list.get(0);
			//更新完成时间为当前
			rec.downloadFinishTime = new Date(System.currentTimeMillis());
			this.update(rec);
			
			return rec;
		}
	}
	
	/**
	 * Matches by id only; null dates are left out of the values, so the stored columns keep their
	 * old contents instead of being cleared. Returns the number of rows changed, which is 0 for an
	 * unknown id.
	 */
	public final int update(DownloadRecord rec) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = this.idColumn + "=?";
		String[] whereArgs = {Integer.toString(rec.id)};
		ContentValues values = new ContentValues();
		values.put(this.pkgNameColumn, rec.pkgName);
		values.put(this.apkFileNameColumn, rec.apkFileName);
		values.put(this.pkgIdColumn, rec.pkgId);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(rec.downloadStartTime != null) {
			values.put(this.startTimeColumn, sdf.format(rec.downloadStartTime));
		}
		if(rec.downloadFinishTime != null) {
			values.put(this.finishTimeColumn, sdf.format(rec.downloadFinishTime));
		}
		if(rec.installTime != null) {
			values.put(this.installTimeColumn, sdf.format(rec.installTime));
		}
		
		int rows = db.update(this.tableName, values, whereClause, whereArgs);
		
		return rows;
	}
	
	/**
	 * Deletes the package's rows one at a time by id; any exception ends the loop silently, and
	 * the rows not yet reached stay.
	 */
	public final void deleteByPkgName(String pkgName) {
		try {
			List<DownloadRecord> list = this.queryByPkgName(pkgName);
			
			for(int i = 0; i < list.size(); i++) {
				DownloadRecord rec = list.get(i);
				int id = rec.id;
				
				SQLiteDatabase db = this.getWritableDatabase();
			    String whereClause = "_id" + "=?";
			    String[] whereArgs = {Integer.toString(id)};
			    db.delete("downloadhistory", whereClause, whereArgs);
			}
		} catch(Exception e) { }
	}
}
