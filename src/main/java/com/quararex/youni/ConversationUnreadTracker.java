package com.quararex.youni;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.widget.ListView;

import com.quararex.youni.modules.contact2.ViewHolder;
import com.quararex.youni.providers.Threads;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Counts the messages of the conversations an InboxAdapter shows, off the main thread, and puts
 * each count on its row's portrait badge. Mode 1 counts all of a thread's messages (the SMS backup
 * picker), mode 0 only the unread ones. Counting waits while the list flings (pause/resume).
 */
public final class ConversationUnreadTracker implements Handler.Callback {
	private final Context context;
	private final Handler uiHandler;
	private HandlerThread worker;
	private Handler workHandler;
	private final HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
	private final LinkedHashSet<Long> waiting = new LinkedHashSet<Long>();
	private ListView listView;
	private int mode;
	private boolean paused;

	public ConversationUnreadTracker(Context context) {
		this.context = context.getApplicationContext();
		this.uiHandler = new Handler(Looper.getMainLooper(), this);
		worker = new HandlerThread("ConversationUnreadTracker");
		worker.start();
		workHandler = new Handler(worker.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				long threadId = (Long) msg.obj;
				uiHandler.obtainMessage(0, count(threadId), 0, threadId).sendToTarget();
				return true;
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
		counts.clear();
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/** Shows the thread's count on the row, from the cache or once it has been counted. */
	public void updateThreadCount(ViewHolder holder, int threadId) {
		Integer count = counts.get((long) threadId);
		if (count != null) {
			holder.photoView.setCount(count);
			return;
		}
		holder.photoView.setCount(0);
		if (waiting.add((long) threadId) && !paused && workHandler != null) {
			workHandler.obtainMessage(0, (long) threadId).sendToTarget();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		if (workHandler != null) {
			for (Long threadId : waiting) {
				if (!workHandler.hasMessages(0, threadId)) {
					workHandler.obtainMessage(0, threadId).sendToTarget();
				}
			}
		}
	}

	public void release() {
		if (worker != null) {
			worker.quit();
			worker = null;
			workHandler = null;
		}
		waiting.clear();
		counts.clear();
	}

	public void destroy() {
		release();
	}

	private int count(long threadId) {
		// SMS threads have positive ids, the app's own threads zero or negative ones.
		Uri uri = threadId > 0 ? Telephony.Sms.CONTENT_URI : Threads.YmsColumns.CONTENT_URI;
		String selection = mode == 1 ? "thread_id=?" : "thread_id=? AND read=0";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection,
					new String[] { String.valueOf(threadId) }, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Long threadId = (Long) msg.obj;
		if (!waiting.remove(threadId)) {
			return true;
		}
		counts.put(threadId, msg.arg1);
		if (listView != null) {
			for (int i = 0; i < listView.getChildCount(); i++) {
				Object tag = listView.getChildAt(i).getTag();
				if (tag instanceof ViewHolder && ((ViewHolder) tag).position == threadId) {
					((ViewHolder) tag).photoView.setCount(msg.arg1);
				}
			}
		}
		return true;
	}
}
