package com.quararex.youni.inbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.providers.Threads;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the unread count of each conversation row as a badge. Counts are read off the UI thread,
 * kept per thread, and not read while the list flings (pause/resume).
 */
public final class MessageCountManager {
	/** The thread of the stranger box's row in the conversation list, 0 when there is none. */
	public static long lastUpdateTime;

	/** Threads whose unread messages are neither counted nor notified. */
	public static final ArrayList<String> ignoredThreadIds = new ArrayList<String>();

	private final Context context;
	private final HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
	private final HashMap<TextView, Long> pending = new HashMap<TextView, Long>();
	private boolean paused;
	private boolean released;

	public MessageCountManager(Context context) {
		this.context = context;
	}

	/**
	 * Shows the thread's count in the badge when it is known, and reads it otherwise; a thread with
	 * no unread message hides the badge.
	 */
	public void bind(TextView countView, ImageView tagIcon, ImageView flagIcon, Conversation item) {
		if (countView == null || item == null) {
			return;
		}
		long threadId = item.getThreadId();
		countView.setTag(threadId);
		Integer count = counts.get(threadId);
		if (count != null) {
			show(countView, count);
			return;
		}
		countView.setVisibility(View.GONE);
		if (paused) {
			pending.put(countView, threadId);
		} else {
			load(countView, threadId);
		}
	}

	private void load(final TextView countView, final long threadId) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return queryUnread(context, threadId);
			}

			@Override
			protected void onPostExecute(Integer count) {
				if (released) {
					return;
				}
				counts.put(threadId, count);
				// The view may show another row by now.
				if (Long.valueOf(threadId).equals(countView.getTag())) {
					show(countView, count);
				}
			}
		}.execute();
	}

	private static void show(TextView countView, int count) {
		if (count > 0) {
			countView.setText(count > 99 ? "99+" : String.valueOf(count));
			countView.setVisibility(View.VISIBLE);
		} else {
			countView.setVisibility(View.GONE);
		}
	}

	/**
	 * Unread messages of a thread: system threads have positive ids and their messages in
	 * content://sms, the app's own threads negative ids and their messages in its yms table.
	 */
	static int queryUnread(Context context, long threadId) {
		if (ignoredThreadIds.contains(String.valueOf(threadId))) {
			return 0;
		}
		Uri uri = threadId > 0 ? Uri.parse("content://sms/") : Threads.YmsColumns.CONTENT_URI;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" },
					"read=0 AND thread_id=?", new String[] { String.valueOf(threadId) }, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Forgets the thread's count, so the next bind reads it again.
	 */
	public void invalidate(long threadId) {
		counts.remove(threadId);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		HashMap<TextView, Long> waiting = new HashMap<TextView, Long>(pending);
		pending.clear();
		for (TextView view : waiting.keySet()) {
			load(view, waiting.get(view));
		}
	}

	public void release() {
		released = true;
		pending.clear();
		counts.clear();
	}
}
