package com.quararex.youni;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.quararex.youni.inbox.ConversationLoader;
import com.quararex.youni.inbox.ConversationListCursor;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.sms.util.SmsHelper;

import java.util.HashSet;

/**
 * Loads the conversation list of a picker off the main thread, on one worker looper its users
 * share, and hands the cursor to the caller's handler as the message's obj. The first pass lists
 * only the strangers' threads (ConversationLoader's mode 1); the full pass every thread of the
 * phone and of the app, newest first, each in its own row (the inbox's stranger row is not made
 * here: each thread must be choosable).
 */
public class ConversationListLoader {
	private static final Uri PHONE_THREADS = Uri.parse("content://mms-sms/conversations").buildUpon()
			.appendQueryParameter("simple", "true").build();
	private static HandlerThread worker;
	private static Handler workHandler;
	private final Context context;
	private final ConversationLoader strangers;

	public ConversationListLoader(Context context) {
		this.context = context.getApplicationContext();
		strangers = new ConversationLoader(this.context, 1);
	}

	public void query(final Handler handler, final boolean showAll) {
		getWorkHandler().post(new Runnable() {
			public void run() {
				Cursor cursor = showAll ? queryAll() : strangers.loadInBackground();
				handler.sendMessage(handler.obtainMessage(0, cursor));
			}
		});
	}

	private Cursor queryAll() {
		final ContentResolver resolver = context.getContentResolver();
		final String selection = "(date > 0) AND (message_count>0)";
		Cursor phone = SmsHelper.isSmsEnabled() ? resolver.query(PHONE_THREADS,
				Conversation.PROJECTION, selection, null, "date DESC") : null;
		Cursor app = resolver.query(Threads.ThreadColumns.CONTENT_URI, Conversation.PROJECTION,
				selection, null, "date DESC");
		ConversationListCursor list = new ConversationListCursor(context, 0);
		list.setCursors(phone, app, null, new HashSet<String>(), null);
		return list;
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
