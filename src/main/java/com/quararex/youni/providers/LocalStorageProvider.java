/*
 * Serves the message table through a content provider. A UriMatcher sorts URIs into the message
 * collection and a numeric single-message form, each operation switches on that code, and unknown
 * URIs raise IllegalArgumentException. Databases come from the YouniDbHelper built in onCreate, so
 * onCreate has to run first. Single-message URIs restrict work to one _id, combined with any
 * caller selection. Delete accepts only that form and insert only the collection form, and changes
 * made through delete, insert and update notify observers of the incoming URI.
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

public class LocalStorageProvider extends ContentProvider {
  // UriMatcher stuff
  private static final int MESSAGE = 1;
  /**
   * MESSAGE_ID is returned for message/<digits>, MESSAGE for the bare collection path.
   */
  private static final int MESSAGE_ID = 2;
  private static final UriMatcher uriMatcher;
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.quararex.youni.providers.DataStructs", "message", MESSAGE);
    // Because # matches digits only, the id segment later put into the _id= clauses is always
    // numeric.
    uriMatcher.addURI("com.quararex.youni.providers.DataStructs", "message/#", MESSAGE_ID);
  }

  // Projection map
  private static final HashMap projectionMap;
  static {
    // Identity map of the nine exposed columns; a null projection selects all of them.
    projectionMap = new HashMap();
    projectionMap.put("_id", "_id");
    projectionMap.put("message_id", "message_id");
    projectionMap.put("message_body", "message_body");
    projectionMap.put("message_box", "message_box");
    projectionMap.put("message_receiver", "message_receiver");
    projectionMap.put("message_subject", "message_subject");
    projectionMap.put("message_type", "message_type");
    projectionMap.put("message_date", "message_date");
    projectionMap.put("contactid", "contactid");
  }

  /**
   * Assigned in onCreate and read by every operation.
   */
  private YouniDbHelper dbHelper;

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int count;
    switch (uriMatcher.match(uri)) {
    // Only the item URI deletes. The collection URI falls to default and throws, so bulk deletes
    // cannot be made through this provider.
    case MESSAGE_ID:
      // Index 1 of the path segments is the id, so message/42 gives 42.
      String messageId = uri.getPathSegments().get(1);
      // With selection message_box=? and id 42 the clause becomes _id=42 AND (message_box=?); an
      // empty selection leaves just _id=42.
      count = database.delete("message",
          "_id="
              + messageId
              + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                  + ')' : ""), selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    // Observers are notified even if no row matched.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    String type;
    switch (uriMatcher.match(uri)) {
    case MESSAGE:
      type = "vnd.android.cursor.dir/vnd.youni.LocalStorage";
      break;
    case MESSAGE_ID:
      type = "vnd.android.cursor.item/vnd.youni.LocalStorage";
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
    case MESSAGE:
      // message_date is the null-column hack, so empty values still insert a row with that column
      // NULL.
      long rowId = database.insert("message", "message_date",
          values);
      // The result URI comes from LocalStorageContract.CONTENT_URI with the new row id appended,
      // not from the incoming uri.
      Uri inserted_Uri = ContentUris.withAppendedId(LocalStorageContract.CONTENT_URI,
          rowId);
      // insert returns -1 on error, so only a positive id counts as success; anything else becomes
      // an SQLException.
      if (rowId > 0) {
        assert uri != null;
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted_Uri;
      }
      throw new SQLException("Failed to insert row into: " + uri);
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
  }

  @Override
  public boolean onCreate() {
    // The helper is built here; returning true tells the platform that the provider started.
    dbHelper = new YouniDbHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    switch (uriMatcher.match(uri)) {
    case MESSAGE:
      builder.setTables("message");
      builder.setProjectionMap(projectionMap);
      break;
    case MESSAGE_ID:
      builder.setTables("message");
      builder.setProjectionMap(projectionMap);
      // The builder ANDs this id filter with the caller's selection, so an item lookup can be
      // narrowed further.
      builder.appendWhere("_id=" + uri.getPathSegments().get(1));
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    String orderBy;
    // sortOrder is used as given on both branches; an empty or null value adds no ORDER BY.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = sortOrder;
    } else {
      orderBy = sortOrder;
    }
    // Queries use the readable database, while delete, insert and update use the writable one.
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
    case MESSAGE:
      count = database.update("message", values, selection, selectionArgs);
      break;
    case MESSAGE_ID:
      String messageId = uri.getPathSegments().get(1);
      // Composes the id test with the caller's selection the same way as delete, and the
      // collection URI updates every row the selection matches.
      count = database.update("message", values, "_id=" 
            + messageId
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
