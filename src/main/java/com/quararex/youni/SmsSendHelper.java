package com.quararex.youni;

import android.content.Context;
import android.content.Intent;

import com.quararex.youni.activities.SmsRemindPopupActivity;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact3.MessageObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timed messages of the message extension table: type 1 rows are messages to send at their
 * time (data1), type 2 rows messages to be reminded of. Each call handles the rows that are due
 * and sets a timer for the next one.
 */
public final class SmsSendHelper {
	private static final Timer[] timers = new Timer[3];

	private SmsSendHelper() {
	}

	/** Sends the scheduled messages that are due. */
	public static void processScheduledMessages(final Context context) {
		ArrayList<MessageExtension> due = MessageExtension.listPending(context, 1, System.currentTimeMillis());
		if (due != null) {
			for (MessageExtension ex : due) {
				MessageObject message = MessageSender.getInstance().loadCleanMessage(String.valueOf(ex.mid));
				if (message == null) {
					MessageExtension.deleteByMidAndType(context, ex.mid, 1);
					continue;
				}
				MessageExtension.syncSubject(context, message, 1);
				message.setSubject(MessageExtension.removeRecipient(message.getSubject(), 1));
				MessageSender.getInstance().sendWithFallback(message);
			}
		}
		schedule(context, 1);
	}

	/** Shows the reminders that are due. */
	public static void processFlaggedMessages(final Context context) {
		ArrayList<MessageExtension> due = MessageExtension.listPending(context, 2, System.currentTimeMillis());
		if (due != null) {
			for (MessageExtension ex : due) {
				MessageObject message = MessageSender.getInstance().loadCleanMessage(String.valueOf(ex.mid));
				if (message == null) {
					MessageExtension.deleteByMidAndType(context, ex.mid, 2);
					continue;
				}
				Intent intent = new Intent(context, SmsRemindPopupActivity.class);
				intent.putExtra("messageobject", message);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		schedule(context, 2);
	}

	private static synchronized void schedule(final Context context, final int type) {
		if (timers[type] != null) {
			timers[type].cancel();
			timers[type] = null;
		}
		long next = MessageExtension.findNextScheduled(context, type);
		if (next > 0) {
			timers[type] = new Timer();
			timers[type].schedule(new TimerTask() {
				public void run() {
					if (type == 1) {
						processScheduledMessages(context);
					} else {
						processFlaggedMessages(context);
					}
				}
			}, new Date(next));
		}
	}
}
