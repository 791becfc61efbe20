/*
 * Drives the app's content providers through the Robolectric application's ContentResolver, so
 * each call goes through the URIs the manifest registers rather than a provider instance. Two
 * helpers read one column of a query's first row or count a query's rows, and each closes its
 * cursor. The tests insert, update and delete blacklist and local-storage rows, and store
 * preferences in the structs table. They check that message threads keep their snippet and message
 * count, that deleting a thread takes its messages, that bulk inserts count once, and that an
 * unknown table is refused.
 */
package com.quararex.youni.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.SharedPreferencesDatabaseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's providers as the manifest registers them, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * Base URI of the structs provider; a table name is appended to it, and a name the provider
	 * does not know must make the query throw IllegalArgumentException.
	 */
	private static final String STRUCTS = "content://com.quararex.youni.providers.YouniStructs/";

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns the first row's value of the one projected column, or null when nothing matches;
	 * given a row URI and a null selection it reads that single row. The finally block closes the
	 * cursor even when getString throws.
	 */
	private String string(Uri uri, String column, String selection, String... args) {
		Cursor c = resolver.query(uri, new String[] { column }, selection, args, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Projects all columns and returns only the row count; a null selection counts the whole table
	 * or row the URI names.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor c = resolver.query(uri, null, selection, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void blackListKeepsNumbersByRow() {
		Uri list = BlacklistContract.Blacklist.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("blacker_name", "Spam");
		values.put("blacker_phone", "10086");
		// The returned row URI is what the later read, update and delete address, so none of them
		// needs a selection.
		Uri row = resolver.insert(list, values);
		assertEquals("10086", string(row, "blacker_phone", null));
		// One row after one insert shows the table started empty for this test.
		assertEquals(1, count(list, null));

		values.put("blacker_name", "Operator");
		// Updating through the row URI touches only that row, so the provider reports exactly 1.
		assertEquals(1, resolver.update(row, values, null, null));
		// Read back through the list URI with a selection on the phone: the number stayed and only
		// the name changed.
		assertEquals("Operator", string(list, "blacker_name", "blacker_phone=?", "10086"));

		assertEquals(1, resolver.delete(row, null, null));
		assertEquals(0, count(list, null));
	}

	@Test
	public void localStorageKeepsMessagesByRow() {
		ContentValues values = new ContentValues();
		values.put("message_body", "hello");
		values.put("message_receiver", "13800000000");
		Uri row = resolver.insert(LocalStorageContract.CONTENT_URI, values);
		// Reading through the row URI returns the body just inserted.
		assertEquals("hello", string(row, "message_body", null));

		values.put("message_body", "bye");
		assertEquals(1, resolver.update(row, values, null, null));
		// With one row in the table, the list's first row is the updated one.
		assertEquals("bye", string(LocalStorageContract.CONTENT_URI, "message_body", null));
		assertEquals(1, resolver.delete(row, null, null));
		assertEquals(0, count(LocalStorageContract.CONTENT_URI, null));
	}

	@Test
	public void preferencesGoThroughTheStructsTable() {
		SharedPreferencesDatabaseImpl prefs = SharedPreferencesDatabaseImpl.getInstance();
		// Both puts land in one commit; the next commit overwrites count 3 with 4, and the reads
		// below expect the later value.
		prefs.edit().putBoolean("first_open", false).putInt("count", 3).commit();
		prefs.edit().putInt("count", 4).commit();
		assertFalse(prefs.getBoolean("first_open", true));
		assertEquals(4, prefs.getInt("count", 0));

		// Once the key is removed, getInt falls back to the caller's default of -1, and the raw
		// table has no value under the name count.
		prefs.edit().remove("count").commit();
		assertEquals(-1, prefs.getInt("count", -1));
		assertNull(string(YouniContracts.PreferencesTable.uri, "value", "name=?", "count"));
	}

	@Test
	public void messagesTakeNegativeIdsAndKeepTheirThread() {
		ContentValues values = new ContentValues();
		values.put("address", "krobot_001");
		values.put("body", "first");
		values.put("date", 1000L);
		values.put("protocol", "youni");
		// A message inserted on the message URI with only an address gets a negative row id, and
		// its thread is created for it.
		Uri first = resolver.insert(Threads.YmsColumns.CONTENT_URI, values);
		long id = ContentUris.parseId(first);
		assertTrue(id < 0);

		// The thread of the address was made and carries the newest message.
		long threadId = Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "krobot_001");
		// Asking again for the same address returns the thread already made, also negative, and it
		// matches the thread_id stored on the first message.
		assertTrue(threadId < 0);
		assertEquals(String.valueOf(threadId), string(first, "thread_id", null));
		values.put("body", "second");
		values.put("date", 2000L);
		Uri second = resolver.insert(Threads.YmsColumns.CONTENT_URI, values);
		// Each new message takes an id below the last one, so if the first got -1 the second is -2
		// or lower.
		assertTrue(ContentUris.parseId(second) < id);
		Uri thread = ContentUris.withAppendedId(Threads.ThreadColumns.CONTENT_URI, threadId);
		// The snippet follows the newest message by date, 2000 over 1000, and the count is read as
		// the string "2".
		assertEquals("second", string(thread, "snippet", null));
		assertEquals("2", string(thread, "message_count", null));

		// Deleting the newest message brings the older one back as snippet; the last one takes the
		// thread with it.
		assertEquals(1, resolver.delete(second, null, null));
		assertEquals("first", string(thread, "snippet", null));
		assertEquals(1, resolver.delete(first, null, null));
		// Once the last message is deleted, querying the thread's URI finds no row.
		assertEquals(0, count(thread, null));
	}

	@Test
	public void deletingAThreadDeletesItsMessages() {
		ContentValues values = new ContentValues();
		values.put("address", "13900000000");
		values.put("body", "hi");
		values.put("protocol", "sms");
		// No date is given; address, body and protocol are enough to store the message and make
		// its thread.
		resolver.insert(Threads.YmsColumns.CONTENT_URI, values);
		long threadId = Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "13900000000");

		// The thread's delete reports one row, yet the query below finds none of its messages
		// left.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(Threads.ThreadColumns.CONTENT_URI, threadId), null, null));
		assertEquals(0, count(Threads.YmsColumns.CONTENT_URI, "thread_id=?", String.valueOf(threadId)));
	}

	@Test
	public void bulkMessagesCountOnceInTheirThreads() {
		// The thread exists before any message, so the rows refer to it by thread_id instead of
		// giving an address.
		long threadId = Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "13700000000");
		ContentValues[] rows = new ContentValues[2];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("thread_id", threadId);
			rows[i].put("body", "m" + i);
			rows[i].put("date", 10L + i);
			rows[i].put("protocol", "youni");
		}
		// bulkInsert returns the number of rows stored, here both.
		assertEquals(2, resolver.bulkInsert(Uri.withAppendedPath(Threads.YmsColumns.CONTENT_URI, "1"), rows));
		Uri thread = ContentUris.withAppendedId(Threads.ThreadColumns.CONTENT_URI, threadId);
		// The count is 2, not 4, so bulk rows are not counted twice; the snippet is m1 because its
		// date, 11, is the newer.
		assertEquals("2", string(thread, "message_count", null));
		assertEquals("m1", string(thread, "snippet", null));
	}

	@Test
	public void unknownTablesAreRefused() {
		try {
			// The provider must throw on the unknown table "nothing"; reaching fail() means it
			// answered instead.
			resolver.query(Uri.parse(STRUCTS + "nothing"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
