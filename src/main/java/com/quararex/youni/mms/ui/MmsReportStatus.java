package com.quararex.youni.mms.ui;

import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.AppContext;

/**
 * The delivery report of a sent MMS, as the telephony provider keeps it.
 */
public final class MmsReportStatus {
    private MmsReportStatus() {
    }

    /**
     * The delivery status of the message's first recipient (129 retrieved, 134 forwarded ...), or
     * 0 when no report came.
     */
    public static int query(long msgId) {
        Cursor cursor = null;
        try {
            cursor = AppContext.getInstance().getContentResolver().query(
                    Uri.parse("content://mms/report-status/" + msgId),
                    new String[] { "delivery_status" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            // no provider or no report
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
