package com.quararex.youni.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/** Serves ArchiveDataStructs: the archived messages (sms) and the devices they came from. */
public class ArchiveProvider extends ContentProvider {
  // UriMatcher stuff
  private static final int SMS = 1;
  private static final int DEVICE = 2;
  private static final UriMatcher uriMatcher;
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(ArchiveDataStructs.AUTHORITY, "sms", SMS);
    uriMatcher.addURI(ArchiveDataStructs.AUTHORITY, "device", DEVICE);
  }

  private static class ArchiveDbHelper extends SQLiteOpenHelper {
    // The archive lives on the card (youni/archive.db), where the screens look for it.
    ArchiveDbHelper(Context context, File file) {
      super(context, file.getPath(), null, 1);
      file.getParentFile().mkdirs();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, sms_id INTEGER,"
          + " thread_id INTEGER, address TEXT, sid TEXT, subject TEXT, body TEXT, date INTEGER,"
          + " read INTEGER, type INTEGER, status INTEGER, servicecenter TEXT, protocol INTEGER,"
          + " device_id INTEGER, e_d1 TEXT, e_d2 TEXT, e_d3 TEXT)");
      db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private ArchiveDbHelper dbHelper;

  private SQLiteDatabase database() {
    if (dbHelper == null) {
      dbHelper = new ArchiveDbHelper(getContext(),
          new File(Environment.getExternalStorageDirectory(), "youni/archive.db"));
    }
    return dbHelper.getWritableDatabase();
  }

  private static String table(Uri uri) {
    switch (uriMatcher.match(uri)) {
    case SMS:
      return "sms";
    case DEVICE:
      return "device";
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = database().delete(table(uri), selection, selectionArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/vnd.youni.archive." + table(uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long rowId = database().insert(table(uri), null, values);
    if (rowId > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
      return ContentUris.withAppendedId(uri, rowId);
    }
    throw new SQLException("Failed to insert row into: " + uri);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(table(uri));
    Cursor c = builder.query(database(), projection, selection, selectionArgs,
        null, null, sortOrder);
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException("Unsupported Uri: " + uri);
  }
}
