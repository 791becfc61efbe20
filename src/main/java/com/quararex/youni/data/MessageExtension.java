/*
 * Maps rows of the message-extension content provider table to objects and back, and edits the
 * bracketed prefix that message subjects carry. Each row ties a message (mid) and its thread to an
 * extension type, with a numeric data1 and two string fields. fillFrom reads the projection by
 * position, and toContentValues writes the columns by name. The insert methods, and the delete
 * methods that first look up thread ids, pass the affected threads to Conversation.notifyChanged.
 * The subject helpers parse a leading "[a,b]" list with one regex, and the sync helpers rewrite
 * the SMS subject to match the extension rows that exist.
 */
package com.quararex.youni.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quararex.youni.SmsSendHelper;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.providers.MessageExContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageExtension {
  /**
   * Row _id of the extension. fillFrom sets it, but toContentValues never writes it, so an insert
   * leaves it to the provider.
   */
  public long id;
  /**
   * Id of the SMS message this row extends; deletes, lookups and updates match on it together with
   * type.
   */
  public long mid;
  public long threadId;
  public int type;
  /**
   * Numeric payload. The scheduling queries compare it with System.currentTimeMillis(), and
   * updateDate writes a message date into it, so there it holds a time in milliseconds.
   */
  public long data1;
  /**
   * Free text. The pending and next-scheduled queries skip rows whose data2 equals "uploading",
   * and clearData2 resets it to null.
   */
  public String data2;
  public String data3;

  private static final Uri contentUri = MessageExContracts.MessageExTable.uri;
  /**
   * This column order is the contract for fillFrom, which reads by index, so _id must stay last at
   * index 6.
   */
  private static final String[] projection = new String[] {
      "mid",
      "thread_id",
      "type",
      "data1",
      "data2",
      "data3",
      "_id", };

  /**
   * Matches a non-empty bracketed group only at the very start of a subject, e.g. "[1,2]" in
   * "[1,2]hi". Only splitPrefix uses this cached copy; the other helpers compile the same pattern
   * on each call.
   */
  private static Pattern prefixPattern = Pattern.compile("^\\[[^\\]]+\\]");

  public MessageExtension() {
  }

  /**
   * Builds a row for insertion with the data fields left at 0 and null, so toContentValues writes
   * data1 as 0 and leaves out data2 and data3.
   */
  public MessageExtension(long mid, long threadId, int type) {
    this.mid = mid;
    this.threadId = threadId;
    this.type = type;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MessageExtension").append("[").append("id: ").append(id)
      .append(", ").append("mid: ").append(mid).append(", ")
      .append("threadId: ").append(threadId).append(", ").append("type: ")
      .append(type).append(", ").append("data1: ").append(data1).append(", ")
      .append("data2: ").append(data2).append(", ").append("data3: ")
      .append(data3).append("]");
    return sb.toString();
  }

  /**
   * The cursor must come from a query using the projection array in its exact order, because
   * columns are read by position.
   */
  private void fillFrom(Cursor c) {
    this.mid = c.getLong(0);
    this.threadId = c.getLong(1);
    this.type = c.getInt(2);
    this.data1 = c.getLong(3);
    this.data2 = c.getString(4);
    this.data3 = c.getString(5);
    this.id = c.getLong(6);
  }

  /**
   * Null strings are left out rather than put as null, so those columns are absent from the
   * insert. id is never included.
   */
  private ContentValues toContentValues() {
    ContentValues vals = new ContentValues();
    vals.put("mid", mid);
    vals.put("thread_id", threadId);
    vals.put("type", type);
    vals.put("data1", data1);
    if (data2 != null) {
      vals.put("data2", data2);
    }
    if (data3 != null) {
      vals.put("data3", data3);
    }
    return vals;
  }

  /**
   * Only the item's own thread is notified, and only when the resolver returned a row Uri.
   */
  public static void insert(Context context, MessageExtension item) {
    ContentValues vals = item.toContentValues();
    Uri result = context.getContentResolver().insert(contentUri, vals);
    if (result != null) {
      Conversation.notifyChanged(context, new long[] { item.threadId });
    }
  }

  /**
   * Builds one ContentValues per item and a set of distinct thread ids. Three items across two
   * threads give one bulkInsert of three rows and one notifyChanged for two threads. Null or empty
   * input returns before any provider call.
   */
  public static void insertAll(Context context,
                               ArrayList<MessageExtension> items) {
    if (items == null || items.size() == 0) {
      return;
    }
    int size = items.size();
    Set<Long> threadIds = new HashSet<Long>();
    ContentValues[] vals = new ContentValues[size];
    for (int i = 0; i < size; ++i) {
      vals[i] = items.get(i).toContentValues();
      threadIds.add(items.get(i).threadId);
    }
    ContentResolver cr = context.getContentResolver();

    int result = cr.bulkInsert(contentUri, vals);
    if (result > 0) {
      int index = 0;
      long threadIdsArray[] = new long[threadIds.size()];
      for (Long l : threadIds) {
        threadIdsArray[index++] = l;
      }
      Conversation.notifyChanged(context, threadIdsArray);
    }
  }

  public static void deleteByMidAndType(Context context, long mid, int type) {
    StringBuilder sb = new StringBuilder();
    sb.append("type").append(" = ")
      .append(type).append(" and ")
      .append("mid").append(" = ")
      .append(mid);
    // Thread ids are read before the delete, because afterwards no row remains to read them from.
    // The same where string serves both calls.
    long[] ids = queryThreadIds(context, sb.toString());
    int deleted = context.getContentResolver().delete(contentUri,
        sb.toString(), null);
    if (deleted > 0) {
      Conversation.notifyChanged(context, ids);
    }
  }

  public static void deleteByMid(Context context, long mid) {
    StringBuilder sb = new StringBuilder();
    sb.append("mid").append(" = ")
      .append(mid);
    // Unlike deleteByMidAndType, this delete sends no change notification.
    context.getContentResolver().delete(contentUri, sb.toString(), null);
  }

  /**
   * ids is a comma-separated list of row ids placed into the SQL as is. "7" becomes "_id = 7", and
   * "7,9" becomes "_id in (7,9)". Null or empty returns without touching the provider.
   */
  public static void deleteByIdList(Context context, String ids) {
    if (TextUtils.isEmpty(ids)) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    if (!ids.contains(",")) {
      sb.append("_id").append(" = ")
        .append(ids);
    } else {
      sb.append("_id").append(" in (")
        .append(ids).append(")");
    }
    long[] tids = queryThreadIds(context, sb.toString());
    int deleted = context.getContentResolver().delete(contentUri,
        sb.toString(), null);
    if (deleted > 0) {
      Conversation.notifyChanged(context, tids);
    }
  }

  /**
   * A single id is used as given, even if it is zero. With more ids, zeros are skipped, so {0, 5,
   * 8} builds "_id in (5,8)".
   */
  public static void deleteByRowIds(Context context, long[] ids) {
    if (ids == null || ids.length == 0) {
      return;
    }
    int length = ids.length;
    StringBuilder sb = new StringBuilder();
    if (length == 1) {
      sb.append("_id").append(" = ")
        .append(ids[0]);
    } else {
      sb.append("_id").append(" in (");
      // flag records that an id has been written, so each later id gets a leading comma.
      boolean flag = false;
      for (int i = 0; i < length; ++i) {
        if (ids[i] != 0) {
          if (!flag) {
            flag = true;
          } else {
            sb.append(",");
          }
          sb.append(ids[i]);
        }
      }
      sb.append(")");
    }
    long[] tids = queryThreadIds(context, sb.toString());
    int deleted = context.getContentResolver().delete(contentUri,
        sb.toString(), null);
    if (deleted > 0) {
      Conversation.notifyChanged(context, tids);
    }
  }

  public static void deleteByThread(Context context, long threadId) {
    StringBuilder where = new StringBuilder();
    where.append("thread_id").append(" = ")
      .append(threadId);
    context.getContentResolver().delete(contentUri, where.toString(), null);
  }

  // The selection closes the provider's parenthesis so a GROUP BY clause can be appended.
  private static long[] queryThreadIds(Context context, String where) {
    String[] prj = new String[] { "thread_id" };
    where = where != null ? (where + ") GROUP BY (" + "thread_id")
        : ") GROUP BY (" + "thread_id";
    Cursor c = context.getContentResolver().query(contentUri, prj, where, null,
        null);
    if (c != null) {
      try {
        ArrayList<Long> array = new ArrayList<Long>();
        while (c.moveToNext()) {
          array.add(c.getLong(0));
        }
        int length = array.size();
        long[] result = new long[length];
        for (int i = 0; i < length; ++i) {
          result[i] = array.get(i);
        }
        return result;
      } finally {
        c.close();
      }
    }
    // A null cursor gives null, and the delete methods then pass that null to
    // Conversation.notifyChanged when rows were deleted.
    return null;
  }

  /**
   * Returns the first row for this message and type, or null when nothing matches or no cursor
   * comes back. No sort order is given, so with duplicates the provider decides which row is
   * first.
   */
  public static MessageExtension findByMidAndType(Context context, long mid,
                                                  int type) {
    StringBuilder where = new StringBuilder();
    where.append("mid").append(" = ")
      .append(mid).append(" and ")
      .append("type").append(" = ")
      .append(type);
    Cursor c = context.getContentResolver().query(contentUri, projection,
        where.toString(), null, null);
    if (c != null) {
      try {
        if (c.moveToFirst()) {
          MessageExtension item = new MessageExtension();
          item.fillFrom(c);
          return item;
        }
      } finally {
        c.close();
      }
    }
    return null;
  }

  /**
   * Works like findByMidAndType but is keyed on the thread: it returns the first row of the given
   * type anywhere in the thread, or null.
   */
  public static MessageExtension findFirstByThread(Context context,
                                                   long threadId, int type) {
    StringBuilder where = new StringBuilder();
    where.append("thread_id").append(" = ")
      .append(threadId).append(" and ")
      .append("type").append(" = ")
      .append(type);
    Cursor c = context.getContentResolver().query(contentUri, projection,
        where.toString(), null, null);
    if (c != null) {
      try {
        if (c.moveToFirst()) {
          MessageExtension item = new MessageExtension();
          item.fillFrom(c);
          return item;
        }
      } finally {
        c.close();
      }
    }
    return null;
  }

  // Subjects carry a prefix like "[1,2]" listing the extension types of the message.
  public static String addRecipient(String subject, int recipient) {
    if (subject == null || subject.length() == 0) {
      subject = "[" + recipient + "]";
      return subject;
    }
    Pattern p = Pattern.compile("^\\[[^\\]]+\\]");
    Matcher m = p.matcher(subject);
    // With a prefix, the type is appended only if absent. "[1]hi" plus 2 gives "[1,2]hi", and
    // "[1,2]hi" plus 2 comes back unchanged. Without a prefix, "hi" plus 2 becomes "[2]hi".
    if (m.find()) {
      int start = m.start();
      int end = m.end();
      // header is the text between the brackets. start is always 0 because the pattern is
      // anchored.
      String header = subject.substring(start + 1, end - 1);
      String[] indices = header.split(",");
      int length = indices.length;
      String target = new StringBuilder(String.valueOf(recipient)).toString();
      int i = 0;
      for (; i < length; ++i) {
        if (indices[i].equals(target)) {
          break;
        }
      }
      // i reaches length only when no entry matched, and that is the only case that rebuilds the
      // subject.
      if (i == length) {
        header += ("," + String.valueOf(recipient));
        subject = "["
            + header
            + "]"
            + (subject.length() > end ? subject.substring(end) : "");
      }
      return subject;
    } else {
      subject = "[" + recipient + "]" + subject;
      return subject;
    }
  }

  /**
   * Drops every entry equal to the type and keeps the rest in order. "[1,2]hi" minus 1 gives
   * "[2]hi". "[1]hi" minus 1 gives "hi", because an emptied list also drops the brackets, and
   * "[1]" alone gives an empty string. A subject without a prefix is returned unchanged, and null
   * or empty gives null.
   */
  public static String removeRecipient(String subject, int recipient) {
    if (subject == null || subject.length() == 0) {
      return null;
    }
    Pattern p = Pattern.compile("^\\[[^\\]]+\\]");
    Matcher m = p.matcher(subject);
    if (m.find()) {
      int start = m.start();
      int end = m.end();
      String header = subject.substring(start + 1, end - 1);
      String[] indices = header.split(",");
      String target = String.valueOf(recipient);
      int length = indices.length;
      StringBuilder sb = new StringBuilder();
      boolean flag = false;
      for (int i = 0; i < length; ++i) {
        if (indices[i].equals(target)) {
          continue;
        }
        if (!flag) {
          flag = true;
        } else {
          sb.append(",");
        }
        sb.append(indices[i]);
      }
      if (sb.length() == 0) {
        subject = subject.substring(end);
      } else {
        subject = "[" + sb.toString() + "]"
            + (subject.length() > end ? subject.substring(end) : "");
      }
      return subject;
    }
    return subject;
  }

  /**
   * Copies only src's leading bracket group onto dest: src "[1]old" and dest "new" give "[1]new".
   * When src is empty or has no prefix, dest is returned bare.
   */
  public static String prependPrefix(String src, String dest) {
    if (src == null || src.length() == 0) {
      return dest;
    }
    Pattern p = Pattern.compile("^\\[[^\\]]+\\]");
    Matcher m = p.matcher(src);
    if (m.find()) {
      int start = m.start();
      int end = m.end();
      return new StringBuilder(String.valueOf(src.substring(start, end)))
          .append(dest).toString();
    }
    return dest;
  }

  /**
   * Reads the subject of the message row at the Uri SmsHelper gives for this id, then puts only
   * its prefix in front of defValue. When no row or cursor is found, the result is null, not
   * defValue.
   */
  public static String loadSubject(Context context, long id, String defValue) {
    Uri baseUri = SmsHelper.getSmsBaseUri(id);
    String[] projection = new String[] { "subject" };
    String where = "_id = " + id;
    Cursor c = context.getContentResolver().query(baseUri, projection, where,
        null, null);
    if (c != null) {
      try {
        if (c.moveToFirst()) {
          String subject = c.getString(0);
          return prependPrefix(subject, defValue);
        }
      } finally {
        c.close();
      }
    }
    return null;
  }

  /**
   * Returns {list, rest}: "[1,2]hi" gives {"1,2", "hi"}. Without a prefix, the first element stays
   * null and the second is the whole subject. Null or empty input gives null.
   */
  public static String[] splitPrefix(String subject) {
    if (subject == null || subject.length() == 0) {
      return null;
    }
    String[] result = new String[2];
    Matcher m = prefixPattern.matcher(subject);
    if (m.find()) {
      int start = m.start();
      int end = m.end();
      result[0] = subject.substring(start + 1, end - 1);
      result[1] = subject.substring(end);
    } else {
      result[1] = subject;
    }
    return result;
  }

  /**
   * "1,2" gives {1, 2}. Any piece that is not an integer, such as " 2", or the single empty piece
   * from "" makes the whole result null.
   */
  public static int[] parseIntList(String str) {
    if (str == null) {
      return null;
    }
    String[] frags = str.split(",");
    int length = frags.length;
    int[] vals = new int[length];
    try {
      for (int i = 0; i < length; ++i) {
        vals[i] = Integer.parseInt(frags[i]);
      }
      return vals;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Unlike removeRecipient, this compares entries as integers. An unparsable entry ends the loop
   * with false, so "[1,x]" with 1 is true because the match comes first, while "[x,1]" is false.
   */
  public static boolean containsRecipient(String subject, int recipient) {
    if (subject == null || subject.length() == 0) {
      return false;
    }
    Pattern p = Pattern.compile("^\\[[^\\]]+\\]");
    Matcher m = p.matcher(subject);
    if (m.find()) {
      int start = m.start();
      int end = m.end();
      String content = subject.substring(start + 1, end - 1);
      String[] frags = content.split(",");
      int length = frags.length;
      try {
        for (int i = 0; i < length; ++i) {
          if (Integer.parseInt(frags[i]) == recipient) {
            return true;
          }
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /** True when the types (MessageItem.extensionTypes) hold 1, a message to be sent at a set time. */
  public static boolean isScheduled(int[] types) {
    if (types != null) {
      for (int type : types) {
        if (type == 1) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean hasType1(String subject) {
    return containsRecipient(subject, 1);
  }

  public static boolean hasType2(String subject) {
    return containsRecipient(subject, 2);
  }

  /**
   * Only an opening group holding at least one character counts, so neither "[]hi" nor "a[1]" has
   * a prefix.
   */
  public static boolean hasPrefix(String subject) {
    if (subject == null || subject.length() == 0) {
      return false;
    }
    Pattern p = Pattern.compile("^\\[[^\\]]+\\]");
    Matcher m = p.matcher(subject);
    if (m.find()) {
      return true;
    }
    return false;
  }

  /**
   * Only types 1 and 2 start processing; any other type does nothing.
   */
  public static void notifyChanged(Context context, int type) {
    if (type == 1) {
      SmsSendHelper.processScheduledMessages(context);
    } else if (type == 2) {
      SmsSendHelper.processFlaggedMessages(context);
    }
  }

  /**
   * Returns data1 of the earliest row of this type whose data1 is still in the future and whose
   * data2 is not "uploading", or -1 when there is none. The sort string carries "limit 1", so at
   * most one row is read.
   */
  public static long findNextScheduled(Context context, int type) {
    Cursor c = context.getContentResolver().query(
        contentUri,
        new String[] { "data1" },
        "type"
            + " = "
            + type
            + " and "
            + "data1"
            + " > "
            + System.currentTimeMillis()
            + " and ("
            + "data2"
            + " is null "
            + "or + "
            + "data2" + " != ? ) ",
        new String[] { "uploading" },
        "data1" + " asc limit 1");
    if (c != null) {
      try {
        if (c.moveToFirst()) {
          return c.getLong(0);
        }
      } finally {
        c.close();
      }
    }
    return -1;
  }

  private static ArrayList<MessageExtension> queryList(Context context,
                                                       String selection,
                                                       String[] arguments,
                                                       String sortOrder) {
    Cursor c = context.getContentResolver().query(contentUri, projection,
        selection, arguments, null);
    if (c != null) {
      try {
        ArrayList<MessageExtension> list = new ArrayList<MessageExtension>();
        MessageExtension item;
        while (c.moveToNext()) {
          item = new MessageExtension();
          item.fillFrom(c);
          list.add(item);
        }
        // An empty result comes back as null rather than an empty list, so callers must check for
        // null.
        return list.size() != 0 ? list : null;
      } finally {
        c.close();
      }
    }
    return null;
  }

  /**
   * Lists rows of this type with data1 at or before upperBound, leaving out those marked
   * "uploading". A null data2 needs the explicit is-null test, because a != comparison with null
   * is never true in SQL.
   */
  public static ArrayList<MessageExtension> listPending(Context context,
                                                        int type,
                                                        long upperBound) {
    StringBuilder where = new StringBuilder();
    where.append("type").append(" = ")
      .append(type).append(" and ")
      .append("data1").append(" <= ")
      .append(upperBound).append(" and ").append("( ")
      .append("data2").append(" is null ")
      .append("or ").append("data2")
      .append(" != ? ) ");
    return queryList(context, where.toString(), new String[] { "uploading" },
        null);
  }

  /**
   * For type 1, the SMS row's date is changed first, and if that update touches no row the
   * extension row is left alone. Then data1 of the matching extension row takes the same date, and
   * if a row changed, notifyChanged starts that type's processing.
   */
  public static void updateDate(Context context, long messageId, int type,
                                long newDate) {
    if (type == 1) {
      ContentValues vals = new ContentValues();
      vals.put("date", newDate);
      Uri uri = SmsHelper.getSmsUri(messageId);
      int updateCount = context.getContentResolver().update(uri, vals, null,
          null);
      if (updateCount <= 0) {
        return;
      }
    }
    ContentValues vals = new ContentValues();
    vals.put("data1", newDate);
    StringBuilder sb = new StringBuilder();
    sb.append("type").append(" = ")
      .append(type).append(" and ")
      .append("mid").append(" = ")
      .append(messageId);
    int updateCount = context.getContentResolver().update(contentUri, vals,
        sb.toString(), null);
    if (updateCount > 0) {
      notifyChanged(context, type);
    }
  }

  public static void syncSubject(Context context, MessageObject msg, int type) {
    String subject = msg.getSubject();
    String updatedStr = MessageExtension.removeRecipient(subject, 1);
    // Comparing with the stripped value skips the write when type 1 was not listed: "[2]hi" stays
    // "[2]hi" and no update is sent. The type 1 extension row is deleted in every case.
    if (msg.getSubject() != null && !msg.getSubject().equals(updatedStr)) {
      ContentValues vals = new ContentValues();
      vals.put("subject", updatedStr);
      Uri uri = SmsHelper.getSmsUri(msg.getMessageId());
      context.getContentResolver().update(uri, vals, null, null);
    }
    MessageExtension.deleteByMidAndType(context, msg.getMessageId(), 1);
  }

  /**
   * Repairs a subject whose prefix names an extension row that does not exist. Type 1 takes
   * precedence and goes to replaceSubject. Type 2 is checked only when type 1 is not listed, and
   * then only the 2 is stripped from the stored subject. When the row exists, nothing changes.
   */
  public static void ensureSubject(Context context, long id, String subject) {
    if (MessageExtension.containsRecipient(subject, 1)) {
      MessageExtension ex = MessageExtension.findByMidAndType(context, id, 1);
      if (ex == null) {
        MessageExtension.replaceSubject(context, id, subject);
      }
    } else if (MessageExtension
        .containsRecipient(subject, 2)) {
      MessageExtension ex = MessageExtension.findByMidAndType(context, id, 2);
      if (ex == null) {
        String updatedSubject = MessageExtension.removeRecipient(subject, 2);
        ContentValues values = new ContentValues();
        values.put("subject", updatedSubject);
        context.getContentResolver().update(SmsHelper.getSmsUri(id), values,
            null, null);
        return;
      }
    }
  }

  /**
   * Strips type 1 from the subject and writes it to the SMS row in the same update as a type
   * column value of "5".
   */
  public static void replaceSubject(Context context, long id, String subject) {
    String updatedSubject = MessageExtension.removeRecipient(subject, 1);
    ContentValues values = new ContentValues();
    values.put("subject", updatedSubject);
    values.put("type", "5");
    context.getContentResolver().update(SmsHelper.getSmsUri(id), values, null,
        null);
  }

  /**
   * Setting data2 to null on this message's type 1 row makes it pass the not-"uploading" tests in
   * listPending and findNextScheduled again.
   */
  public static void clearData2(Context context, long messageId) {
    ContentValues vals = new ContentValues();
    vals.putNull("data2");
    StringBuilder sb = new StringBuilder();
    sb.append("type").append(" = ")
      .append(1).append(" and ")
      .append("mid").append(" = ")
      .append(messageId);
    context.getContentResolver().update(contentUri, vals, sb.toString(), null);
  }

  /**
   * Maps each thread id, as a string, to one extension type found in it. Only the first row
   * returned for a thread is kept, and later types for that thread are ignored. Null or empty tids
   * gives null, while a query that returns no cursor gives an empty map.
   */
  public static HashMap<String, Integer> typesByThread(Context context,
                                                       String[] tids) {
    if (tids == null || tids.length == 0) {
      return null;
    }
    int length = tids.length;
    StringBuilder sb = new StringBuilder();
    if (length == 1) {
      sb.append("thread_id").append(" = ")
        .append(tids[0]);
    } else {
      sb.append("thread_id").append(" in (");
      boolean flag = false;
      for (int i = 0; i < length; ++i) {
        if (!flag) {
          flag = true;
        } else {
          sb.append(",");
        }
        sb.append(tids[i]);
      }
      sb.append(")");
    }
    HashMap<String, Integer> result = new HashMap<String, Integer>();
    long threadId;
    int type;
    String key;
    // For {"4","7"} the selection becomes "thread_id in (4,7)) GROUP BY (thread_id),(type",
    // closing the provider's parenthesis as in queryThreadIds, so each thread and type pair comes
    // back once.
    sb.append(") GROUP BY (" + "thread_id")
      .append("),(").append("type");

    Cursor c = context.getContentResolver().query(
        contentUri,
        new String[] { "thread_id",
            "type" }, sb.toString(), null,
        "data1" + " desc");
    if (c != null) {
      try {
        while (c.moveToNext()) {
          threadId = c.getLong(0);
          type = c.getInt(1);
          // Keys are the decimal text of the thread id, so lookups must use that same string form.
          key = new StringBuilder(String.valueOf(threadId)).toString();
          if (!result.containsKey(key)) {
            result.put(key, type);
          }
        }
      } finally {
        c.close();
      }
    }
    return result;
  }

  /**
   * Null input gives null. An item that fails to serialize is skipped, and the rest are still
   * written. id is not written, so after a round trip through fromJsonArray it is 0.
   */
  public static JSONArray toJsonArray(ArrayList<MessageExtension> exes) {
    if (exes == null) {
      return null;
    }
    JSONArray array = new JSONArray();
    for (MessageExtension ex : exes) {
      JSONObject object = new JSONObject();
      try {
        object.put("type", ex.type);
        object.put("mid", ex.mid);
        object.put("threadId", ex.threadId);
        object.put("data1", ex.data1);
        object.put("data2", ex.data2);
        object.put("data3", ex.data3);
        array.put(object);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return array;
  }

  /**
   * Missing numeric keys fall back to 0, and missing data2 or data3 come back from optString as
   * empty strings, not null. An element that is not an object is skipped.
   */
  public static ArrayList<MessageExtension> fromJsonArray(JSONArray array) {
    if (array == null) {
      return null;
    }
    int length = array.length();
    ArrayList<MessageExtension> result = new ArrayList<MessageExtension>();
    for (int i = 0; i < length; ++i) {
      try {
        JSONObject object = array.getJSONObject(i);
        MessageExtension ex = new MessageExtension();
        ex.type = object.optInt("type");
        ex.mid = object.optLong("mid");
        ex.threadId = object.optLong("threadId");
        ex.data1 = object.optLong("data1");
        ex.data2 = object.optString("data2");
        ex.data3 = object.optString("data3");
        result.add(ex);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
