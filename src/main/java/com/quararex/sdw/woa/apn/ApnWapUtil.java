package com.quararex.sdw.woa.apn;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.sdw.woa.util.Logger;

/**
 * Reads the preferred APN and tells whether it is a carrier WAP entry by its proxy address.
 */
public final class ApnWapUtil {
    /**APN的URI地址*/
    private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn"); 
    private static final Uri apnsUri = Uri.parse("content://telephony/carriers");
    private static ApnEntry preferApn;
    private static boolean wapSwitched = true;
    
    private static final String TAG = "ApnUtil";
    
    /**
     * Only the proxy is compared; carrier ids "1" and "2" share one proxy value and "3" uses
     * another. Unknown ids or a null entry return false.
     */
    public static boolean isWapApn(String carrierId, ApnEntry apn) {
        // 如果是cmwap类型,则检查proxy是否为10.0.0.172
        if ("1".equals(carrierId)) {
            if (apn != null && "10.0.0.172".equals(apn.proxy)) {
                Logger.debugLog(TAG, "APNWapUtil:current apn is cmwap!");
                wapSwitched = false;
                return true;
            }
        } else if ("2".equals(carrierId)) { // 如果是uniwap类型
            if (apn != null && "10.0.0.172".equals(apn.proxy)) {
                Logger.infoLog(TAG, "APNWapUtil:current apn is uniwap!");
                wapSwitched = false;
                return true;
            }
        } else if ("3".equals(carrierId)) {// 如果是ctwap类型
            if (apn != null && "10.0.0.200".equals(apn.proxy)) {
                Logger.infoLog(TAG, "APNWapUtil:current apn is ctwap!");
                wapSwitched = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Also stores the result in preferApn, so a later call replaces it, null included.
     */
    public static ApnEntry getPreferApn(Context context) {
        ApnEntry preferAPN = queryPreferApn(context);
        Logger.infoLog(TAG, "APNWapUtil：preferAPN:" + preferAPN);
        preferApn = preferAPN;
        return preferAPN;
    }
    
    private static ApnEntry queryPreferApn(Context context) {
        Cursor cursor = null;
        ApnEntry preferAPN = null;
        try {
            cursor = context.getContentResolver().query(preferApnUri, null, null, null, null);
            // Keeps only the last row of the cursor; null when no row or on failure.
            if (cursor.moveToFirst()) {
                do {
                    preferAPN = new ApnEntry();
                    preferAPN.apnId = cursor.getString(cursor.getColumnIndex("_id"));
                    preferAPN.apnName = cursor.getString(cursor.getColumnIndex("name"));
                    preferAPN.numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                    preferAPN.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                    preferAPN.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                    preferAPN.apn = cursor.getString(cursor.getColumnIndex("apn"));
                    preferAPN.user = cursor.getString(cursor.getColumnIndex("user"));
                    preferAPN.password = cursor.getString(cursor.getColumnIndex("password"));
                    preferAPN.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    preferAPN.port = cursor.getString(cursor.getColumnIndex("port"));
                    preferAPN.mmsProxy = cursor.getString(cursor.getColumnIndex("mmsproxy"));
                    preferAPN.mmsPort = cursor.getString(cursor.getColumnIndex("mmsport"));
                    preferAPN.mmsc = cursor.getString(cursor.getColumnIndex("mmsc"));
                    preferAPN.type = cursor.getString(cursor.getColumnIndex("type"));
                    preferAPN.current = cursor.getString(cursor.getColumnIndex("current"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.infoLog(TAG, "APNWapUtil:PREFER APN" + preferAPN);
        return preferAPN;
    }
}
