/*
 * Exposes the blacklist table through a content provider. A UriMatcher maps the collection URI and
 * the numeric item URI to two codes, and every operation switches on that code, throwing
 * IllegalArgumentException for anything else. Each call asks the YouniDbHelper created in onCreate
 * for a database, so onCreate must run before any other method. Item URIs add an _id test, which
 * delete, update and query combine with the caller's selection. Delete, update and insert then
 * notify observers of the URI they were given.
 */
package com.quararex.youni.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class BlackListProvider extends ContentProvider {
  // UriMatcher stuff
  private static final int BLACKLIST = 1;
  /**
   * Codes returned by uriMatcher.match; BLACKLIST_ID is the single-row form, BLACKLIST the whole
   * table.
   */
  private static final int BLACKLIST_ID = 2;
  private static final UriMatcher uriMatcher;
  static {
    // NO_MATCH sends any unregistered URI to the default branches, which throw.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.quararex.youni.providers.BlackList",
        "blacklist", BLACKLIST);
    // The # wildcard matches only digits, so blacklist/12 matches here but blacklist/abc does not.
    // This keeps the path segment numeric when it is put into the _id= clauses.
    uriMatcher.addURI("com.quararex.youni.providers.BlackList", 
        "blacklist/#", BLACKLIST_ID);
  }

  // Projection map
  private static final HashMap projectionMap;
  static {
    // Maps each public column name to itself. query hands it to SQLiteQueryBuilder, so a null
    // projection selects these five columns.
    projectionMap = new HashMap();
    projectionMap.put("_id", "_id");
    projectionMap.put("blacker_rid", "blacker_rid");
    projectionMap.put("blacker_name", "blacker_name");
    projectionMap.put("blacker_phone", "blacker_phone");
    projectionMap.put("blacker_sid", "blacker_sid");
  }

  /**
   * Set in onCreate and read by every CRUD method, so it is null until the platform has created
   * the provider.
   */
  private YouniDbHelper dbHelper;

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int count;
    switch (uriMatcher.match(uri)) {

    case BLACKLIST:
      count = database.delete("blacklist", selection, selectionArgs);
      break;
    case BLACKLIST_ID:
      // For an item URI ending in blacklist/5 the path segments are [blacklist, 5], so index 1
      // yields the row id 5.
      String blackId = uri.getPathSegments().get(1);
      // The id test is ANDed with any caller selection: id 5 and selection blacker_sid=? give
      // _id=5 AND (blacker_sid=?). An empty selection leaves just _id=5.
      count = database.delete("blacklist",
          "_id="
              + blackId
              + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                  + ')' : ""), selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    // Observers are notified even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  public String getType(Uri uri) {
    String type;
    switch (uriMatcher.match(uri)) {
    case BLACKLIST:
      type = "vnd.android.cursor.dir/vnd.youni.BlackList";
      break;
    case BLACKLIST_ID:
      type = "vnd.android.cursor.item/vnd.youni.BlackList";
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    return type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    ContentValues values;
    if (initialValues != null) {
      values = initialValues;
    } else {
      values = new ContentValues();
    }

    switch (uriMatcher.match(uri)) {
    case BLACKLIST:
      // The blacker_name null-column hack lets an empty ContentValues still produce a row, with
      // blacker_name set to NULL.
      long rowId = database.insert("blacklist", "blacker_name",
          values);
      // The returned URI is built from the contract's CONTENT_URI rather than from the incoming
      // uri, with rowId appended as the last segment.
      Uri inserted_Uri = ContentUris.withAppendedId(BlacklistContract.Blacklist.CONTENT_URI, rowId);
      // SQLiteDatabase.insert returns -1 on failure, so any non-positive id is turned into an
      // SQLException.
      if (rowId > 0) {
        assert uri != null;
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted_Uri;
      }
      throw new SQLException("Failed to insert row into: " + uri);
    default:
      // The item URI is rejected here too, so rows can be added only through the collection URI.
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
  }

  @Override
  public boolean onCreate() {
    dbHelper = new YouniDbHelper(getContext());
    // Returning true reports a successful load to the platform.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    switch (uriMatcher.match(uri)) {
    case BLACKLIST:
      builder.setTables("blacklist");
      builder.setProjectionMap(projectionMap);
      break;
    case BLACKLIST_ID:
      builder.setTables("blacklist");
      builder.setProjectionMap(projectionMap);
      // The builder combines the appended id test with the caller's selection, so callers can
      // narrow an item lookup further.
      builder.appendWhere("_id=" + uri.getPathSegments().get(1));
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    String orderBy;
    // An empty sortOrder becomes null, so no ORDER BY is emitted and row order is left to SQLite.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = null;
    } else {
      orderBy = sortOrder;
    }
    // Reads use the readable database; the writable one is requested only in delete, insert and
    // update.
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    Cursor c = builder.query(database, projection, selection, selectionArgs,
        null, null, orderBy);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int count;
    switch (uriMatcher.match(uri)) {
    case BLACKLIST:
      count = database.update("blacklist", values, selection, selectionArgs);
      break;
    case BLACKLIST_ID:
      String blackId = uri.getPathSegments().get(1);
      // Uses the same id-plus-selection composition as delete; values may set any of the table's
      // columns.
      count = database.update("blacklist", values, "_id=" 
            + blackId
            + (!TextUtils.isEmpty(selection) ? " AND (" + selection
              + ')' : ""), selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
