/*
 * Rebuilds the message table in a SQLiteDatabase and keeps its rows. upgradeMessageTable reads
 * every row through MessageTable.briefProjection into MessageRecord objects held in memory. It
 * then drops and recreates the table with the new column set and inserts each record again through
 * toContentValues. MessageRecord reads cursor columns by position, so its indexes must match the
 * order of briefProjection. Columns outside that projection, such as message_status and the thread
 * and service center columns, are not carried over.
 */
package com.quararex.youni.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Vector;

public final class MessageTableUpgrader {

	/**
	 * Recreates the message table and copies the existing records back.
	 * 
	 * @param db
	 *            {@link SQLiteDatabase}
	 */
	public static void upgradeMessageTable(final SQLiteDatabase db) {
		// All rows must be held in memory because the table is dropped before they are written
		// back.
		final Vector<MessageRecord> records = new Vector<MessageRecord>();
		Cursor cursor  = null;
		try {
			// Columns come back in briefProjection order: 1 message_id, 2 body, 3 box, 4 receiver,
			// 5 subject, 6 type, 7 date and 8 contactid. MessageRecord reads them by exactly these
			// indexes.
			cursor = db.query("message", MessageTable.briefProjection, null, null,
                null, null, null);

			while (cursor.moveToNext()) {
				records.add(new MessageRecord(cursor));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}

		// Create new table.
		db.execSQL("DROP TABLE IF EXISTS message");
		// message_black and the expand_data columns have no source in the rows read above.
		// message_black gets 0 for every copied row, and the expand_data columns stay NULL because
		// toContentValues never puts them.
		db.execSQL("Create TABLE message (_id INTEGER PRIMARY KEY, "
				+ "message_id LONG, message_body TEXT, " + "message_subject TEXT, "
				+ "message_box INTEGER, " + "message_type TEXT, "
				+ "message_receiver TEXT, contactid INTEGER, "
				+ "message_date LONG, message_status TEXT, message_person_id TEXT, "
				+ "message_thread_id LONG, message_service_center TEXT, "
				+ "message_black INTEGER, expand_data1 LONG, expand_data2 INTEGER, "
				+ "expand_data3 INTEGER, expand_data4 TEXT, "
				+ "expand_data5 TEXT, expand_data6 TEXT);");

		// Write records back.
		for (final MessageRecord record : records) {
			// toContentValues always puts five numeric columns, so the message_date null column
			// hack is never needed to insert an empty row.
			db.insert("message", "message_date", record.toContentValues());
		}
	}

	/**
	 * Table that holds messages.
	 */
	public static final class MessageTable implements BaseColumns {

		public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/message");

		/**
		 * briefProjection is exactly the first nine entries of this array, in the same order.
		 */
		public static final String[] projection = { _ID, "message_id", "message_body", "message_box",
				"message_receiver", "message_subject", "message_type", "message_date", "contactid",
				"message_status", "message_person_id", "message_thread_id", "message_service_center" };

		/**
		 * A brief presentation of {@code projection}.
		 */
		public static final String[] briefProjection = { _ID, "message_id", "message_body",
				"message_box", "message_receiver", "message_subject", "message_type", "message_date",
				"contactid" };
	}

	/**
	 * Class that defines internal structure of records stored in {@code message}
	 * table.
	 */
	private static final class MessageRecord {

		private long messageId;

		private String body;

		private int box;

		private String receiver;

		private String subject;

		private String type;

		private long date;

		private long contactId;

		private int black;

		/**
		 * Each column is read in its own try block. A failure on one column is printed and leaves
		 * that field at its default (0 or null), and the remaining columns are still read.
		 */
		public MessageRecord(final Cursor cursor) {
			try {
				messageId = cursor.getLong(1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				date = cursor.getLong(7);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				body = cursor.getString(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				subject = cursor.getString(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				type = cursor.getString(6);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				receiver = cursor.getString(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				box = cursor.getInt(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				contactId = cursor.getInt(8);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// black is never read from the cursor, so every copied row is written with 0.
			black = 0;
		}

		/**
		 * Column 0 (_ID) is not kept, so SQLite assigns new _id values on insert. String fields
		 * are put only when non-null, so a missing body, subject, type or receiver stays NULL; the
		 * numeric fields are always put.
		 */
		public final ContentValues toContentValues() {
			final ContentValues values = new ContentValues();

			if (body != null) {
				values.put("message_body", body);
			}
			if (subject != null) {
				values.put("message_subject", subject);
			}
			if (type != null) {
				values.put("message_type", type);
			}
			if (receiver != null) {
				values.put("message_receiver", receiver);
			}
			values.put("message_id", messageId);
			values.put("message_box", box);
			values.put("contactid", contactId);
			values.put("message_black", black);
			values.put("message_date", date);

			return values;
		}

		@Override
		public final String toString() {
			// Yields a fixed prefix and a space, then body, receiver and date separated by
			// slashes.
			return new StringBuilder().append("xyz").append(' ').append(body).append('/')
					.append(receiver).append('/').append(date).toString();
		}
	}

}
