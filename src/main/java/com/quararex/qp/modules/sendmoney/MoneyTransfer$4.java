package com.quararex.qp.modules.sendmoney;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

// Sends a batch transfer into an existing thread and updates the stored failed-transfer info for its key.
final class MoneyTransfer$4 extends MoneyTransfer.SendTask {

	MoneyTransfer$4(Context appContext, final Context context, final long threadId, final String transferKey, final String amount, final int cashId, final int cashType, final String words, final HashMap receiverSerials, final HashMap failedTransfers) {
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
		if (failedTransfers != null && failedTransfers.size() > 0) {
			MoneyMsgStore.saveFailedTransfers(context, transferKey,
					failedTransfers);
		} else {
			MoneyMsgStore.clearFailedTransfers(context, transferKey);
		}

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
