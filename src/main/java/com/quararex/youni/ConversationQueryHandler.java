package com.quararex.youni;

import android.content.Context;
import android.os.Handler;

/**
 * The SMS backup picker's loader: every conversation, handed to the given handler as soon as it
 * is set.
 */
public class ConversationQueryHandler extends ConversationListLoader {

	public ConversationQueryHandler(Context context) {
		super(context);
	}

	public void setHandler(Handler handler) {
		query(handler, true);
	}

	public static void shutdown() {
		releaseLooper();
	}
}
