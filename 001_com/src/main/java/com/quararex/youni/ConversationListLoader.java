package com.quararex.youni;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.quararex.youni.inbox.ConversationLoader;

/**
 * Loads the conversation list off the main thread, on one worker looper its users share, and hands
 * the cursor to the caller's handler as the message's obj (null when the query fails). The first
 * pass lists only the strangers' threads (ConversationLoader's mode 1), the full pass every thread.
 */
public class ConversationListLoader {
	private static HandlerThread worker;
	private static Handler workHandler;
	private final ConversationLoader strangers;
	private final ConversationLoader all;

	public ConversationListLoader(Context context) {
		strangers = new ConversationLoader(context.getApplicationContext(), 1);
		all = new ConversationLoader(context.getApplicationContext());
	}

	public void query2(final Handler handler, final boolean showAll) {
		getWorkHandler().post(new Runnable() {
			public void run() {
				Cursor cursor = (showAll ? all : strangers).loadInBackground();
				handler.sendMessage(handler.obtainMessage(0, cursor));
			}
		});
	}

	private static synchronized Handler getWorkHandler() {
		if (workHandler == null) {
			worker = new HandlerThread("ConversationListLoader");
			worker.start();
			workHandler = new Handler(worker.getLooper());
		}
		return workHandler;
	}

	public static synchronized void releaseLooper() {
		if (worker != null) {
			worker.quit();
			worker = null;
			workHandler = null;
		}
	}
}
