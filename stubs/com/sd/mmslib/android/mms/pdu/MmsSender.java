// Stand-in for the MMS library's PDU store helper; only its string-to-bytes conversion is called.
package com.sd.mmslib.android.mms.pdu;

import com.google.android.mms.pdu.PduPersister;

public class MmsSender {
    /** The bytes of a text stored in the MMS provider (ISO-8859-1, as the provider keeps them). */
    public static byte[] toBytes(String data) {
        return PduPersister.getBytes(data);
    }
}
