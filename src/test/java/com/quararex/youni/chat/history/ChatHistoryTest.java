package com.quararex.youni.chat.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ListView;

import com.quararex.stubserver.p2.HistoryServer;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatHistoryActivity;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.Threads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A room's cloud history (MucSettingActivity's "show cloud history"): its messages, and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	private static final String ROOM = "room7@muc.example";
	private HistoryServer server;

	@Before
	public void startServer() throws Exception {
		server = new HistoryServer();
		System.setProperty("youni.server", server.address());
	}

	@After
	public void stopServer() {
		System.clearProperty("youni.server");
		server.stop();
	}

	@Test
	public void historyListsTheRoomsMessagesAndDeletesThePressedOne() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		store(resolver, "hello", 1000L);
		store(resolver, "again", 2000L);
		RoomItem room = new RoomItem();
		room.roomJid = ROOM;
		room.subject = "Climbers";
		ChatHistoryActivity activity = Robolectric.buildActivity(ChatHistoryActivity.class,
				new Intent().putExtra("room", (Parcelable) room).putExtra("is_muc", true)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.history);
		waitForRows(list, 2);

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0,
				list.getItemIdAtPosition(0));
		activity.deleteSelectedMessage();
		assertEquals(1, count(resolver));
		waitForRows(list, 1);
	}

	private static void store(ContentResolver resolver, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", "13800000009");
		values.put("body", body);
		values.put("date", date);
		values.put("type", 1);
		values.put("protocol", "youni_history");
		values.put("e_d2", ROOM);
		resolver.insert(Threads.YmsColumns.CONTENT_URI, values);
	}

	private static int count(ContentResolver resolver) {
		Cursor c = resolver.query(Threads.YmsColumns.CONTENT_URI, new String[] { "_id" },
				"protocol='youni_history' AND e_d2=?", new String[] { ROOM }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The loader works on its own thread; the list fills when its result reaches the main thread. */
	private static void waitForRows(ListView list, int rows) throws InterruptedException {
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(rows, list.getAdapter().getCount());
	}
}
