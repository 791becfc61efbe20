package com.quararex.youni.dualsim.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the telephony siminfo provider; fields keep the constructor defaults only when no row
 * is read.
 */
public final class SimInfo {

    public long rowId;
    public String iccId;
    public String displayName;
    public String phoneNumber;
    public int displayNumberFormat;
    public int color;
    public int dataRoaming;
    public int slot;

    private SimInfo() {
        super();
        displayName = "";
        phoneNumber = "";
        displayNumberFormat = 1;
        dataRoaming = 0;
        slot = -1;
    }

    /**
     * Returns an empty list when the provider is absent or the query returns null. If a column is
     * missing, getColumnIndexOrThrow throws on the first row, and the list is returned empty.
     */
    public static List<SimInfo> loadSimInfos(final Context context) {
        final List<SimInfo> simInfos = new ArrayList<SimInfo>();

        final Uri uri = Uri.parse("content://telephony/siminfo");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final SimInfo simInfo = new SimInfo();
                    simInfo.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    simInfo.iccId = c.getString(c.getColumnIndexOrThrow("icc_id"));
                    simInfo.displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
                    simInfo.phoneNumber = c.getString(c.getColumnIndexOrThrow("number"));
                    simInfo.displayNumberFormat = c.getInt(c.getColumnIndexOrThrow("display_number_format"));
                    simInfo.color = c.getInt(c.getColumnIndexOrThrow("color"));
                    simInfo.dataRoaming = c.getInt(c.getColumnIndexOrThrow("data_roaming"));
                    simInfo.slot = c.getInt(c.getColumnIndexOrThrow("slot"));
                    simInfos.add(simInfo);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            if (c != null) {
                // Closed in finally so the cursor is released even when a column lookup throws.
                c.close();
            }
        }
        return simInfos;
    }

}
