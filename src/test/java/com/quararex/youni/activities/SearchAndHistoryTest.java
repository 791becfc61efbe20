/*
 * Drives the search screen and the chat-history screen under Robolectric. The first test stores
 * two received messages through the message sender and types queries into the search box. It then
 * pumps the main looper until the result list fills or the empty view shows, opens the one match,
 * and checks the chat intent it starts. Before typing, the search activity's timer is swapped by
 * reflection for one that posts to the main looper, so the delayed search runs where the test can
 * drive it. The second test points the server property at an unreachable address, waits for the
 * history screen's toast, and restores the property afterwards.
 */
package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.RoomItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Searching the messages: the rows whose text holds the query, and the conversation each opens;
 * a room's cloud history when its server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndHistoryTest {

	/**
	 * Builds a received message from the given sender, text and time and hands it to the sender's
	 * inbox sync, so the search can find it. The same object is returned so the test can read its
	 * thread id afterwards.
	 */
	private static MessageObject receive(String address, String body, long date) {
		MessageObject message = new MessageObject();
		message.setAddress(address);
		message.setBody(body);
		message.setDate(date);
		MessageSender.getInstance().syncInbox(message);
		return message;
	}

	@Test
	public void searchFindsTheMessagesAndOpensTheirConversation() throws Exception {
		// Installed before the first receive, since both the sync and the search below work
		// against it.
		PhoneStore.install();
		// Both texts hold "50", but only this one holds "50% s".
		MessageObject found = receive("13600004444", "see you at the 50% sale", 1000L);
		receive("13600005555", "50 boxes sold", 2000L);

		// Opened as a search with an empty query; the real queries come from typing into the box
		// below.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "")).setup().get();
		ListView list = search.getListView();
		// Robolectric runs an AsyncQueryHandler's query on the calling thread, so the search that
		// the activity's timer starts is run on the main looper, where a device delivers its result
		Field timer = SearchActivity.class.getDeclaredField("searchTimer");
		timer.setAccessible(true);
		timer.set(search, new Timer() {
			@Override
			public void schedule(TimerTask task, long delay) {
				// Each task the activity schedules is posted to the main looper with the same
				// delay, so advancing the looper's clock below runs it.
				new Handler(Looper.getMainLooper()).postDelayed(task, delay);
			}
		});
		// "%" is taken as itself, not as a wildcard
		((EditText) search.findViewById(R.id.search_input_box)).setText("50% s");
		// Polls for up to 250 rounds. Each round sleeps 20 ms for any work off the main thread,
		// then advances the main looper by 100 ms so a posted search whose delay is due runs. The
		// loop stops as soon as the adapter has a row.
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// If "%" matched anything, "50 boxes sold" would match too ("50", then " boxes", then "
		// s"), and the count would be 2.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getVisibility());

		// The shadow lays the adapter's rows out as children because no real layout pass runs;
		// without it getChildAt(0) below has nothing to return.
		shadowOf(list).populateItems();
		// the row shows the text around the query
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString().contains("50% s"));
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(found.getThreadId(), chat.getLongExtra("thread_id", 0));
		assertEquals("50% s", chat.getStringExtra("highlight"));

		((EditText) search.findViewById(R.id.search_input_box)).setText("no such words");
		// Same polling as above, now until the empty view shows; the list must be hidden at that
		// point.
		for (int i = 0; i < 250 && search.findViewById(R.id.empty).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void roomHistoryWithItsServerUnreachableShowsTheRoomAndTellsSo() throws Exception {
		// nothing listens on this port
		System.setProperty("youni.server", "http://127.0.0.1:1");
		try {
			// Only the room's address and subject are set; the subject is what the header must
			// show even though the history can't be fetched.
			RoomItem room = new RoomItem();
			room.roomJid = "2002@groupchat.mim.snda";
			room.subject = "Hikers";
			// as the room's settings open it
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatHistoryActivity.class);
			intent.putExtra("room", (Parcelable) room);
			intent.putExtra("is_muc", true);
			ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class, intent).setup().get();
			assertEquals("Hikers", ((TextView) history.findViewById(R.id.txt_contact_name)).getText().toString());
			// Waits up to 1000 rounds of 20 ms for the toast of the failed fetch, idling the main
			// looper each round so a result posted from the network attempt is delivered.
			for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The toast text is compared as escaped characters; with no connection, nothing
			// reaches the history list.
			assertEquals("\u8fde\u63a5\u7f51\u7edc\u5931\u8d25", ShadowToast.getTextOfLatestToast());
			assertEquals(0, history.getListAdapter().getCount());
		} finally {
			// Cleared in finally so a failed assertion doesn't leave the unreachable server set
			// for later tests.
			System.clearProperty("youni.server");
		}
	}
}
