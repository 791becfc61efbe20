/*
 * Handles two broadcast actions, matched case-insensitively, and passes their extras to the
 * PaperManager singleton between acquire(false) and release(false). A RECEIVER broadcast builds a
 * news message from a stored id or from data carried in the intent. A SENDIQ broadcast updates an
 * article with a state derived from its state extra.
 */
package com.quararex.youni.news.paper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quararex.youni.news.NewsMessage;

public class NewsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.quararex.youni.newspaper.RECEIVER".equalsIgnoreCase(
				intent.getAction())) {
			long messageId = intent.getLongExtra("news_paper_message_id", 
					-1L);
			try {
				// -1 is the default when the id extra is absent, so such broadcasts do nothing.
				if (messageId != -1L) {
					NewsMessage newsMessage;
					// The id 16777215 marks a message whose data travels inside the intent
					if (messageId != 16777215L) {
						newsMessage = new NewsMessage(context, messageId);
					}else {
						String data = intent.getStringExtra("news_paper_message_data");
						newsMessage = new NewsMessage(data);
					}
					PaperManager pm = PaperManager.getInstance(context);
					pm.acquire(false);
					// The finally block keeps release paired with acquire even when handling
					// throws; the outer catch then logs the failure.
					try {
						pm.onNewsReceived(newsMessage);
					} finally {
						pm.release(false);
					}
				}
			}catch (Exception e) {
				Log.w("NewsReceiver", "Could not handle news message " + messageId, e);
			}
		} else if ("com.quararex.youni.newspaper.SENDIQ".equalsIgnoreCase(
				intent.getAction())) {
			long messageData = intent.getLongExtra(
					"news_paper_message_data", -1L);
			if (messageData != -1L) {
				int messageState = intent.getIntExtra("news_paper_message_state", 
						 -1);
				long messageId = intent.getLongExtra("news_paper_message_id", 
						-1L);
				String messageChannel = intent.getStringExtra(
						"news_paper_message_channel");
				PaperManager pm = PaperManager.getInstance(context);
				pm.acquire(false);
				// States 3 and 4 map to 0 and state 2 maps to 1. Anything else stays 2, including
				// state 5 and a missing extra read as -1; e.g. state 4 gives 0.
				int state = 2;
				if (-1 != messageState &&
						5 != messageState) {
					if (2 == messageState) {
						state = 1;
					}else if(3 == messageState ||
							4 == messageState) {
						state = 0;
					}
				}
				pm.updateArticle(messageId, messageData, state, messageChannel);
				pm.release(false);
			}
		}
	}
}
