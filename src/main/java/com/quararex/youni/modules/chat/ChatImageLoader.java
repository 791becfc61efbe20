/*
 * Loads in the background every message whose subject ends in .jpg and whose body starts with "["
 * or ends with "]". It queries two sources, the platform SMS provider and
 * Threads.YmsColumns.CONTENT_URI, with the same filter and order. The two results are returned as
 * one cursor.
 */
package com.quararex.youni.modules.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.quararex.youni.providers.Threads;

public class ChatImageLoader extends CursorLoader {

  /**
   * Both queries use this column list, so readers can use the indexes noted beside the names for
   * either source.
   */
  public static final String[] projection = { "_id", // 0
      "subject", "body", "address", "date", "thread_id" // 5
      };

  protected ChatImageLoader(Context context) {
    super(context);
  }

  @Override
  public Cursor loadInBackground() {
    ContentResolver cr = this.getContext().getContentResolver();
    Cursor pushCursor = cr.query(Uri.parse("content://sms/"),
        projection,
        "(subject LIKE '%.jpg' ) AND ((body LIKE '[%') OR (body LIKE '%]'))", null,
        "thread_id DESC, date DESC ");

    Cursor smsCursor = cr.query(Threads.YmsColumns.CONTENT_URI,
        projection,
        "(subject LIKE '%.jpg' ) AND ((body LIKE '[%') OR (body LIKE '%]'))", null,
        "thread_id DESC, date DESC ");

    // MergeCursor yields every row of the SMS cursor before any row of the second one, so the
    // thread and date ordering holds within each source, not across both.
    return new MergeCursor(new Cursor[] { pushCursor, smsCursor });
  }
}
