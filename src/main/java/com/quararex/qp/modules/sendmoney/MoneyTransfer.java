/*
 * Sends money messages. Each send first writes an outbox message with a code-less body and saves a
 * record keyed by that message's id. It then asks CashCodeApi for a cash code and hands both to
 * deliverMessage. With no code, the message is set to type 5 and the record keeps its message-id
 * key. With a code, the record is re-keyed to it, the body is rewritten with the code, the type is
 * set to 4, and the message is dispatched over the network service or stored as SMS depending on
 * the receiver's status. Every entry point runs inside a SendTask, which plays a sound once the
 * send returns.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.network.XMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class MoneyTransfer {

	public static void sendMoneyAsync(final Context context, final String amount, final int cashId, final int cashType,
			final String words, final String receiver, final String tradeSerial) {
		new SendTask(context) {
			@Override
			protected final boolean performSend() {
				MessageObject message = createOutboxMessage(context,
						MoneyMsgStore.buildCashMessage(context, "", amount), receiver, 0, null);

				// A message id of 0 means the outbox row was not created, so nothing is saved or
				// requested and the task only plays its sound.
				if (message.getMessageId() != 0) {
					String sender = SendMoneyHelper.getSelfMobileNumber();

					MoneyMsgRecord record = new MoneyMsgRecord();
					record.amountText = amount;
					record.senderNumber = sender;
					record.receiverNumber = receiver;
					record.serial = tradeSerial;
					record.cashId = cashId;
					record.kind = cashType;
					record.payload = words;
					// The record stays keyed by the message id until deliverMessage swaps in the
					// real code. retrySend relies on this to tell whether a code was ever
					// obtained.
					record.content = "" + message.getMessageId();

					MoneyMsgStore.saveRecord(context, record);

					String code = CashCodeApi.requestCashCode(context, sender, amount, cashId, cashType, words,
							receiver, tradeSerial);

					deliverMessage(context, code, record, message);
				}
				// SendTask ignores the value performSend returns.
				return false;
			}
		}.executeCompat(new String[0]);
	}

	public static void sendBatchMoneyAsync(final Context context, final String amount, final int cashId, final int cashType,
			final String words, final String[] recipients, final HashMap<String, String> tradeSerials,
			final HashMap<String, String> failedTransfers) {
		new SendTask(context) {
			@Override
			protected final boolean performSend() {
				HashSet<String> address = new HashSet<String>();
				address.addAll(Arrays.asList(recipients));

				long threadId;
				try {
					// All recipients share one conversation thread. If it cannot be obtained, the
					// task ends without creating any message.
					threadId = android.provider.Telephony.Threads.getOrCreateThreadId(context, address);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// A random hex session id ties the batch together: it becomes each message's
				// subject and the preferences key for the failed transfers.
				String sessionId = "" + Long.toHexString(Double.doubleToLongBits(Math.random()));

				if (failedTransfers.size() > 0) {
					MoneyMsgStore.saveFailedTransfers(context, sessionId, failedTransfers);
				}
				// the batch is always sent without words
				sendToRecipients(context, threadId, sessionId, amount, cashId, cashType, null, recipients, tradeSerials);
				return false;
			}
		}.executeCompat(new String[0]);
	}

	public static void retrySendAsync(final Context context, final String code, final long messageId) {
		new SendTask(context) {
			@Override
			protected final boolean performSend() {
				retrySend(context, code, messageId);
				return false;
			}
		}.executeCompat(new String[0]);
	}

	/**
	 * Only recipients that have an entry in tradeSerials get a message, while the cash-code
	 * request covers every entry of tradeSerials.
	 */
	static void sendToRecipients(Context context, long threadId, String sessionId, String amount, int cashId,
			int cashType, String words, String[] recipients, HashMap<String, String> tradeSerials) {
		String body = MoneyMsgStore.buildCashMessage(context, "", amount);
		int count = recipients.length;
		// moneyData and messageData are indexed like recipients. A slot stays null when the
		// recipient has no serial or its outbox message was not created, and deliverMessage skips
		// a null message.
		MoneyMsgRecord[] moneyData = new MoneyMsgRecord[count];
		MessageObject[] messageData = new MessageObject[count];
		String sender = SendMoneyHelper.getSelfMobileNumber();

		for (int i = 0; i < count; ++i) {
			if (!tradeSerials.containsKey(recipients[i])) {
				continue;
			}
			MessageObject message = createOutboxMessage(context, body, recipients[i], threadId, sessionId);
			if (message.getMessageId() != 0) {
				messageData[i] = message;

				moneyData[i] = new MoneyMsgRecord();
				moneyData[i].amountText = amount;
				moneyData[i].senderNumber = sender;
				moneyData[i].receiverNumber = recipients[i];
				moneyData[i].serial = tradeSerials.get(recipients[i]);
				moneyData[i].cashId = cashId;
				moneyData[i].kind = cashType;
				moneyData[i].payload = words;
				moneyData[i].content = "" + message.getMessageId();

				MoneyMsgStore.saveRecord(context, moneyData[i]);
			}
		}

		// A single request covers the whole batch after all drafts exist; a null result sends
		// every recipient down the no-code path.
		HashMap<String, String> codes = CashCodeApi.requestBatchCashCodes(context, sender, amount, cashId, cashType,
				words, tradeSerials);

		for (int i = 0; i < count; ++i) {
			if (tradeSerials.containsKey(recipients[i])) {
				// Codes are looked up by the recipient number exactly as it was passed in.
				String code = codes == null ? null : codes.get(recipients[i]);

				deliverMessage(context, code, moneyData[i], messageData[i]);
			}
		}
	}

	/**
	 * A null message means the draft was never created, so nothing happens.
	 */
	private static void deliverMessage(Context context, String code, MoneyMsgRecord record, MessageObject message) {
		if (message != null) {
			// Without a code, only the type changes to 5, and the record keeps its message-id key,
			// which is what retrySend later checks.
			if (code == null) {
				ContentValues values = new ContentValues();
				values.put("type", "5");
				MessageSender.getInstance().updateThread(message.getMessageId(), values);
				message.setType("5");
			} else {
				// The record is re-keyed to the code, then the body is rebuilt with it. For a code
				// shorter than 12 characters, buildCashMessage prefixes 'c'.
				MoneyMsgStore.changeRecordCode(context, code, record);

				String body = MoneyMsgStore.buildCashMessage(context, code, record.amountText);

				ContentValues values = new ContentValues();
				values.put("body", body);
				values.put("type", "4");
				MessageSender.getInstance().updateThread(message.getMessageId(), values);
				message.setType("4");
				message.setBody(body);

				dispatchMessage(context, message);
			}
		}
	}

	/**
	 * Sends through the network service only when it is ready and reports a positive status for
	 * the address. Every other case, including a null service, marks the message as SMS and passes
	 * it to MessageSender.storeMessage.
	 */
	private static void dispatchMessage(Context context, MessageObject message) {
		boolean sent = false;

		ServiceProxy xmppService = ((AppContext) context.getApplicationContext()).getNetworkApi();
		boolean connected;
		if (xmppService == null || !xmppService.isReady()) {
			connected = false;
		} else {
			connected = true;
		}

		if (connected) {
			int status = UserStatusUtils.getUserStatus(xmppService, message.getAddress(), true);

			if (status > 0) {
				message.setMessageType("youni");
				sent = true;
			} else {
				message.setMessageType("sms");
			}
		} else {
			message.setMessageType("sms");
		}

		if (sent) {
			xmppService.sendMessage(XMessage.fromMessage(message));
		} else {
			MessageSender.getInstance().storeMessage(message);
		}
	}

	/**
	 * Inserts the message into the SMS outbox through MessageSender and uses the returned uri
	 * string as the message id. When that string does not parse as a long, the id is left
	 * unchanged, and callers treat an id of 0 as failure.
	 */
	private static MessageObject createOutboxMessage(Context context, String body, String address, long threadId,
			String youniId) {
		MessageObject message = new MessageObject();
		message.setAddress(address);
		// A threadId of 0 leaves the thread unset, while batch sends pass their shared thread.
		if (threadId != 0) {
			message.setThreadId(threadId);
		}
		message.setBody(body);
		message.setDate(System.currentTimeMillis());
		message.setType("4");
		message.setSimId(DualSimManager.getInstance(context).getDefaultSim());
		// Every message gets its own random hex id; the batch session id, when given, goes into
		// the subject instead.
		message.setYouniId(Long.toHexString(Double.doubleToLongBits(Math.random())));
		message.setMessageType("youni");

		if (youniId != null) {
			message.setSubject(youniId);
		}

		String uri = MessageSender.getInstance().sendToUri("content://sms/outbox", message);
		try {
			message.setMessageId(Long.parseLong(uri));
		} catch (NumberFormatException e) {
		}

		return message;
	}

	/**
	 * Reloads the message and its record. A record still keyed by the message id never got a code,
	 * so a new one is requested with the stored fields. Otherwise the code already exists, and the
	 * message is only reset to type 4 and dispatched again.
	 */
	public static void retrySend(Context context, String code, long messageId) {
		MessageObject message = MessageSender.getInstance().loadCleanMessage(String.valueOf(messageId));
		if (message != null) {
			MoneyMsgRecord record = MoneyMsgStore.findRecord(context, code, true);
			if (record != null) {
				if (record.content.equals(String.valueOf(messageId))) {
					String newCode = CashCodeApi.requestCashCode(context, record.senderNumber, record.amountText, record.cashId,
							record.kind, record.payload, record.receiverNumber, record.serial);

					deliverMessage(context, newCode, record, message);
				} else {
					ContentValues values = new ContentValues();
					values.put("type", "4");
					MessageSender.getInstance().updateThread(message.getMessageId(), values);
					message.setType("4");

					dispatchMessage(context, message);
				}
			}
		}
	}

	/**
	 * Runs performSend on the background thread and then plays the send sound, whether or not
	 * anything was sent. Subclasses carry their inputs as captured finals or as fields.
	 */
	static abstract class SendTask extends CompatAsyncTask {
		private Context context;

		abstract boolean performSend();

		SendTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			performSend();

			final SoundPlayer soundPlayer = new SoundPlayer();
			soundPlayer.play(context, R.raw.qp_send_money, new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer mp) {
					if (soundPlayer != null) {
						soundPlayer.stop();
					}
				}
			});
			return false;
		}
	}

	// Sends a batch transfer into an existing thread and updates the stored failed-transfer info for its key.
	static final class BatchSendTask extends MoneyTransfer.SendTask {

		/**
		 * appContext goes to SendTask for the sound, and context is used for the sending itself.
		 * receiverSerials maps each recipient to its trade serial, and transferKey serves as the
		 * session id.
		 */
		BatchSendTask(Context appContext, final Context context, final long threadId, final String transferKey, final String amount, final int cashId, final int cashType, final String words, final HashMap receiverSerials, final HashMap failedTransfers) {
			super(appContext);
			this.context = context;
			this.threadId = threadId;
			this.transferKey = transferKey;
			this.amount = amount;
			this.cashId = cashId;
			this.cashType = cashType;
			this.words = words;
			this.receiverSerials = receiverSerials;
			this.failedTransfers = failedTransfers;
		}

		@Override
		protected final boolean performSend() {
			// A non-empty map replaces the stored failed transfers for this key; otherwise the key
			// is removed so that stale entries are not loaded later.
			if (failedTransfers != null && failedTransfers.size() > 0) {
				MoneyMsgStore.saveFailedTransfers(context, transferKey,
						failedTransfers);
			} else {
				MoneyMsgStore.clearFailedTransfers(context, transferKey);
			}

			// Recipients are taken from the keys of receiverSerials, so each one has a serial and
			// none is skipped in sendToRecipients.
			String[] recipients = new String[receiverSerials.size()];
			Iterator<String> ii = receiverSerials.keySet().iterator();
			for (int i = 0, count = recipients.length; i < count; ++i) {
				recipients[i] = ii.next();
			}

			MoneyTransfer.sendToRecipients(context, threadId, transferKey, amount, cashId, cashType, words, recipients, receiverSerials);
			return false;
		}
		private final Context context;
		private final long threadId;
		private final String transferKey;
		private final String amount;
		private final int cashId;
		private final int cashType;
		private final String words;
		private final HashMap receiverSerials;
		private final HashMap failedTransfers;
	}
}
