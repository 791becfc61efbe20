// Stand-in for the MMS library's multimedia message sender (com.sd.android.mms.transaction): it
// dates the stored message and moves it into the outbox through the platform's PduPersister; the
// carrier transport that takes messages from there is the device's and not rebuilt.
package com.sd.android.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

public class MmsTransactionSender implements TransactionSender {
    private final Context context;
    private final Uri messageUri;

    public MmsTransactionSender(Context context, Uri messageUri) {
        this.context = context;
        this.messageUri = messageUri;
    }

    public boolean sendMessage(long threadId) throws MmsException {
        if (messageUri == null) {
            throw new MmsException("no message to send");
        }
        PduPersister persister = PduPersister.getPduPersister(context);
        if (!(persister.load(messageUri) instanceof SendReq)) {
            throw new MmsException("not a message to send: " + messageUri);
        }
        SendReq req = (SendReq) persister.load(messageUri);
        req.setDate(System.currentTimeMillis() / 1000);
        persister.updateHeaders(messageUri, req);
        persister.move(messageUri, Telephony.Mms.Outbox.CONTENT_URI);
        return true;
    }
}
