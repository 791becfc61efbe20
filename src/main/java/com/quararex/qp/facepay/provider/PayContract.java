/*
 * Holds the content URI of the pay-records table; BaseColumns adds the _ID and _COUNT column
 * names.
 */
package com.quararex.qp.facepay.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PayContract {
    public static final class PayRecords implements BaseColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/pay_r");
    }
}
