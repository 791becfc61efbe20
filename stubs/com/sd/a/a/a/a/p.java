// Stand-in for the obfuscated MMS library's PDU store (com.sd.a.a.a.a.p): the platform's
// PduPersister loads the message, and the result comes back under the library's PDU types.
package com.sd.a.a.a.a;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

public class p {
    private final PduPersister persister;

    private p(PduPersister persister) {
        this.persister = persister;
    }

    public static p a(Context context) {
        return new p(PduPersister.getPduPersister(context));
    }

    /** The bytes of a text stored in the MMS provider (ISO-8859-1, as the provider keeps them). */
    public static byte[] a(String data) {
        return PduPersister.getBytes(data);
    }

    /** Loads the message the uri names (content://mms/ID). */
    public f a(Uri uri) throws MmsException {
        GenericPdu pdu;
        try {
            pdu = persister.load(uri);
        } catch (RuntimeException e) {
            throw new MmsException("cannot load " + uri + ": " + e);
        }
        if (pdu instanceof NotificationInd) {
            return new h((NotificationInd) pdu);
        } else if (pdu instanceof RetrieveConf) {
            return new t((RetrieveConf) pdu);
        } else if (pdu instanceof SendReq) {
            return new v((SendReq) pdu);
        } else if (pdu instanceof MultimediaMessagePdu) {
            return new g((MultimediaMessagePdu) pdu);
        }
        throw new MmsException("unknown PDU at " + uri);
    }
}
