/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.db.ApDatabase (the service names it
 * sdk.b.RecordStore), which the app does not carry: the access points seen before, by BSSID, with
 * whether the server had their key, so that their keys are known before the next query.
 */
package com.elbebex.wifilocating.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.ap.ApRecord;

import java.util.Locale;

public class ApDatabase extends SQLiteOpenHelper {

	public ApDatabase(Context context) {
		super(context, "wifi_sdk_aps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE aps (bssid TEXT PRIMARY KEY, ssid TEXT, haskey INTEGER, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Opens the database, creating it on first use. */
	public void load() {
		getWritableDatabase();
	}

	public void save(ApRecord record) {
		ContentValues values = new ContentValues();
		values.put("bssid", record.bssid);
		values.put("ssid", record.ssid);
		values.put("haskey", record.hasKey ? 1 : 0);
		values.put("time", record.time);
		getWritableDatabase().insertWithOnConflict("aps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Cursor find(ApNetwork network) {
		return getReadableDatabase().query("aps", new String[] { "haskey" }, "bssid = ?",
				new String[] { network.bssid.toUpperCase(Locale.getDefault()) }, null, null, null);
	}

	public boolean contains(ApNetwork network) {
		Cursor c = find(network);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public boolean hasKey(ApNetwork network) {
		Cursor c = find(network);
		try {
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}
}
