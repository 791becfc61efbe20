package com.quararex.login;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class MessageBodyRecordDao {
	/**
	 * Returns an empty list, never null, if the file or table is missing or the read fails.
	 */
	public static List getAllMessageBodies(Context context) {
		SQLiteDatabase db = null;
		Cursor c = null;
		Logger.info("MessageBodyRecordUtil", "获取所有日志信息");
		List list = new ArrayList(0);
		String dbFilePath = getDatabasePath(context);
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbFilePath,
					null);
			String sql = "SELECT * FROM msg_body_record ORDER BY id";
			c = db.rawQuery(sql, null);
			
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("id"));
				String bodyContent = c.getString(c.getColumnIndex("bodyContent"));
				int trySendTimes = c.getInt(c.getColumnIndex("trySendTimes"));
				RetryState retryState = new RetryState();
				retryState.setId( id );
				retryState.setBodyContent( bodyContent );
				retryState.setTrySendTimes( trySendTimes );
				list.add(retryState);
			}
			Logger.info("MessageBodyRecordUtil", "获取所有日志信息成功, 列表: " + list);
		} catch (Exception e) {
			Logger.error("MessageBodyRecordUtil", "获取所有日志信息发生异常：", e);
		}finally{
			if( c != null ){
				c.close();
			}
			if( db != null ){
				db.close();
			}
		}
		return list;
	}
	
	public static void deleteMessageBody(Context context, int id){
		SQLiteDatabase db = null;
		String dbFilePath = getDatabasePath(context);
		Logger.info("MessageBodyRecordUtil", "删除日志信息: " + id);
		try{
			db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
			String sql = "SELECT * FROM msg_body_record";
			// The probe query throws when the table does not exist; delete then leaves quietly
			// instead of creating it.
			try {
				db.rawQuery(sql, null);
			} catch (Exception e) {
				// table does not exist: nothing to delete
				return;
			}
			db.execSQL("DELETE FROM msg_body_record WHERE id=?", new Object[]{id});
			Logger.info("MessageBodyRecordUtil", "删除日志信息: " + id + " 成功");
		}catch(Exception e){
			Logger.error("MessageBodyRecordUtil", "删除日志信息发生异常：", e);
		}finally{
			if( db != null ){
				db.close();
			}
		}
	}
	
	public static void saveMessageBody(Context context, String bodyContent) {
		Logger.info("MessageBodyRecordUtil", "保存日志信息: " + bodyContent);
		SQLiteDatabase db = null;
		String dbFilePath = getDatabasePath(context);
		// Blank bodies are dropped before the database is opened.
		if( StringUtils.isBlank(bodyContent) ){
			return;
		}
	    try {
	    	db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
	    	String sql = "SELECT * FROM msg_body_record";
	    	// The table is created on first save; if creation fails nothing is inserted.
	    	try {
				db.rawQuery(sql, null);
			} catch (Exception e) {
				try {
					db.execSQL(" CREATE TABLE msg_body_record (id INTEGER PRIMARY KEY autoincrement, bodyContent TEXT, trySendTimes INTEGER) ");
				} catch (Exception e2) {
					Logger.error("MessageBodyRecordUtil", "创建表 msg_body_record 发生异常", e);
					return;
				}
			}
	    	// New rows start with trySendTimes 0; ids come from autoincrement and are the order
	    	// getAllMessageBodies returns.
	    	sql = "INSERT INTO msg_body_record (bodyContent, trySendTimes) VALUES(?, 0)";
	    	db.execSQL(sql, new Object[]{bodyContent});
	    	Logger.info("MessageBodyRecordUtil", "保存日志信息: " + bodyContent + " 成功");
	    } catch (Exception e) {
			Logger.error("MessageBodyRecordUtil", "保存日志信息发生异常：", e);
	    }finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	private static String getDatabasePath(Context context) {
		String filePath = "";
		// A null context gives an empty path, and the open then fails into the catch blocks.
		if (context != null) {
			filePath = context.getFilesDir().getPath() + "/snda_woa_dc.db";
		}
		Logger.info("MessageBodyRecordUtil", "datacollection database path = " + filePath);
		return filePath;
	}
	
	public static void incrementTrySendTimes(Context context, int id){
		Logger.info("MessageBodyRecordUtil", "修改日志信息: " + id + " 的尝试提交次数" );
		SQLiteDatabase db = null;
		String dbFilePath = getDatabasePath(context);
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
			String sql = "SELECT * FROM msg_body_record";
			try {
				db.rawQuery(sql, null);
			} catch (Exception e) {
				try {
					db.execSQL(" CREATE TABLE msg_body_record (id INTEGER PRIMARY KEY autoincrement, bodyContent TEXT, trySendTimes INTEGER) ");
				} catch (Exception e2) {
					Logger.error("MessageBodyRecordUtil", "创建表 msg_body_record 发生异常", e);
					return;
				}
			}
			// The id is an int, so string concatenation here can only produce a number in the
			// clause.
			sql = "UPDATE msg_body_record SET trySendTimes=trySendTimes+1 where id=" + id;
			db.execSQL(sql);
			Logger.info("MessageBodyRecordUtil", "修改日志信息: " + id + " 的尝试提交次数 成功");
		} catch (Exception e) {
			Logger.error("MessageBodyRecordUtil", "修改日志信息: " + id + " 的尝试提交次数发生异常：", e);
		} finally {
			if( db != null ){
				db.close();
			}
		}
	}
	
}
