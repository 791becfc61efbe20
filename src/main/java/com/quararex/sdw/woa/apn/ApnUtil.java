package com.quararex.sdw.woa.apn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.quararex.sdw.woa.util.Logger;
import com.quararex.sdw.woa.util.SimInfo;
import com.quararex.sdw.woa.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：APN操作类
 *     包括APN的切换，查询等功能
 * 标题：切换成net Apn
 */
public final class ApnUtil {
    
    private static final String TAG = "ApnUtil";
    
    private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn"); 
    private static final Uri apnsUri = Uri.parse("content://telephony/carriers");
    /**
     * Filled from the IMSI on each switch; if the IMSI is empty these keep values from an earlier
     * call, or stay null, which makes the full checks in isCmnetApn and the others return false.
     */
    private static String wapNumeric;
    private static String wapMcc;
    private static String wapMnc;
    private static ApnEntry preferApn;
    private static boolean needsSwitch = true;
    
    /**
     * Makes a proxy-free APN the preferred one for the SIM's carrier and waits for mobile data.
     * Returns true at once when WIFI is on and isNeedClose is false, or when the preferred APN
     * already has an empty proxy. Blocks up to about 30 seconds, so keep it off the main thread.
     */
    public static boolean switchToNetApn(boolean isNeedClose, Context context) {

        try {
            boolean swtichNetApnSuc = false;
            String carierId = SimInfo.getCarrierId(context);
            // Without a carrier id nothing is changed and false is returned.
            if (StringUtil.isEmpty(carierId)) {
                Logger.infoLog(TAG, "APNNetUtil:carrierID:" + carierId);
                return swtichNetApnSuc;
            }

            // 获取当前的IMSI,以便判断APN是否属于当前的IMSI
            String imsi = SimInfo.getImsi(context);
            if (imsi != null && imsi.length() > 0) {
                // Assumes the IMSI has at least 5 characters; a shorter one throws, and the outer
                // catch then only waits for the network. For "46000..." numeric is "46000", mcc
                // "460" and mnc "00".
                wapNumeric = imsi.substring(0, 5);
                wapMcc = imsi.substring(0, 3);
                wapMnc = imsi.substring(3, 5);
            }
            Logger.infoLog(TAG, "APNNetUtil:wap_numeric:" + wapNumeric + ",wap_mcc:" + wapMcc + ",wap_mnc:" + wapMnc);

            // WIFI已打开时,按需关闭WIFI
            if (WifiUtil.isWifiEnabled(context)) {
                if (isNeedClose) {
                    WifiManager wf = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // The second WIFI check just before disabling repeats the outer test.
                    if (WifiUtil.isWifiEnabled(context)) {
                        wf.setWifiEnabled(false);
                    }
                } else {
                    return true;
                }
            }

            // 获取prefer apn,如果当前apn就是net,则退出
            ApnEntry preferAPN = queryPreferApn(context);
            Logger.infoLog(TAG,"preferAPN:=======================" + preferAPN);
            preferApn = preferAPN;
            boolean isCurrentApnNet = false;
            // 如果是cmnet类型,则检查proxy是否为空
            if ("1".equals(carierId)) {
                // With onlyProxy true only an empty proxy is checked, so any proxy-free preferred
                // APN counts as net here regardless of its name or numeric.
                if (isCmnetApn(preferAPN, true)) {
                    Logger.debugLog(TAG, "APNUtil:current apn is cmnet!");
                    isCurrentApnNet = true;
                    needsSwitch = false;
                }
            } else if ("2".equals(carierId)) { // 如果是uninet类型
                if (isUninetApn(preferAPN, true)) {
                    Logger.infoLog(TAG, "APNUtil:current apn is uninet!");
                    isCurrentApnNet = true;
                    needsSwitch = false;
                }
            } else if ("3".equals(carierId)) {// 如果是ctnet类型
                if (isCtnetApn(preferAPN, true)) {
                    Logger.infoLog(TAG, "APNUtil:current apn is ctnet!");
                    isCurrentApnNet = true;
                    needsSwitch = false;
                }
            }

            if (isCurrentApnNet) {
                Logger.debugLog(TAG, "APNUtil:current apn is net!");
                return true;
            } else {
                Logger.debugLog(TAG, "APNUtil:current apn is not net!");
                // 查找所有的APN是否存在
                ApnEntry apn = null;
                // 获取APN列表,若其中没有net类型apn，则会添加该类型apn
                List<ApnEntry> allAPNs = "3".equals(carierId) ? queryCtnetApns(context) : queryCurrentApns(context);
                apn = findNetApn(carierId, allAPNs);

                // 若没有net apn，则创建并插入到数据库中
                if (apn == null) {
                    Logger.debugLog(TAG, "APNNetUtil:have not net in allAPNs");
                    // insertApn returns the built entry even when the insert fails, so apnId can
                    // stay null and the prefer update below then gets a null apn_id.
                    apn = insertApn(context, buildNetApn(carierId));
                    Logger.debugLog(TAG, "APNNetUtil:add net in APNs");
                }

                if (apn != null) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("apn_id", apn.apnId);
                        cv.put("name", apn.apnName);
                        cv.put("numeric", apn.numeric);
                        cv.put("mcc", apn.mcc);
                        cv.put("mnc", apn.mnc);
                        cv.put("apn", apn.apn);
                        cv.put("user", apn.user);
                        cv.put("password", apn.password);
                        cv.put("proxy", apn.proxy);
                        cv.put("authtype", apn.authType);
                        cv.put("type", apn.type);
                        cv.put("current", apn.current);

                        // The row returned in the prefer cursor is selected through its apn_id;
                        // the other columns go along in the same update.
                        int mReturnCode = context.getContentResolver().update(preferApnUri, cv, null, null);
                        Logger.errorLog(TAG, "APNNetUtil:update PREFER APN : " + mReturnCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.debugLog(TAG, "APNUtil: update net to prefer APN");
            }
            // 检测网络是否准备好
            swtichNetApnSuc = waitForNetwork(context);
            return swtichNetApnSuc;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the network is still awaited, so the result shows whether data works
            // rather than whether the switch succeeded.
            return waitForNetwork(context);
        }
    }
    
    /**
     * Returns the first entry matching the carrier's full check, or null for a null list, no
     * match, or an unknown carrier id.
     */
    private static ApnEntry findNetApn(String carierId, final List<ApnEntry> apns) {
        if (apns != null) {
            for (ApnEntry apn : apns) {
                if ("1".equals(carierId)) {
                    if (isCmnetApn(apn, false)) {
                        Logger.debugLog(TAG, "APNNetUtil:have cmnet in allAPNs");
                        return apn;
                    }
                } else if ("2".equals(carierId)) {
                    if (isUninetApn(apn, false)) {
                        Logger.debugLog(TAG, "APNNetUtil:have uninet in allAPNs");
                        return apn;
                    }
                } else if ("3".equals(carierId)) {
                    if (isCtnetApn(apn, false)) {
                        Logger.debugLog(TAG, "APNNetUtil:have ctnet in allAPNs");
                        return apn;
                    }
                }
                Logger.infoLog(TAG, "APNUtil:serach all apn :" + apn);
            }
        }
        return null;
    }
    
    /**
     * Inserts the entry as a new carrier row and reads back its _id into apnId; a null entry is
     * returned as is.
     */
    private static ApnEntry insertApn(Context context, ApnEntry apn) {
        try {
            if (apn == null) {
                return apn;
            }
            ContentValues cv = new ContentValues();
            cv.put("name", apn.apnName);
            cv.put("numeric", apn.numeric);
            cv.put("mcc", apn.mcc);
            cv.put("mnc", apn.mnc);
            cv.put("apn", apn.apn);
            cv.put("user", apn.user);
            cv.put("password", apn.password);
            cv.put("authtype", apn.authType);
            cv.put("type", apn.type);
            cv.put("current", apn.current);
            // 这之后应该对查到的net apn进行切换
            Uri newApnUri = context.getContentResolver().insert(apnsUri, cv);
            if (newApnUri != null) {
                Cursor cursor = null;
                try {
                    // A null cursor makes the finally block throw on close; the outer catch
                    // absorbs it and the entry comes back without an id.
                    cursor = context.getContentResolver().query(newApnUri, null, null, null, null);
                    cursor.moveToFirst();
                    apn.apnId = cursor.getString(cursor.getColumnIndex("_id"));
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apn;
    }

    private static boolean waitForNetwork(Context context) {
        final int maxTry = 30;
        try {
            boolean isNetAvailable = false;

            // The sleep sits in the loop update, so it runs after each failed check; 30 tries at
            // 1000 ms give a wait of about 30 seconds before returning false.
            for (int i = 0; i < maxTry; i++, Thread.sleep(1000)) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "*");
                NetworkInfo netInf = connManager.getActiveNetworkInfo();
                String proxyHost = Proxy.getDefaultHost();
                Logger.infoLog(TAG, "APNNetUtil:netInf=" + netInf);
                Logger.infoLog(TAG, "APNNetUtil:proxyHost=" + proxyHost);
                // Ready means an available active network and no default proxy host, so a
                // proxy-based APN that is still active keeps the loop waiting.
                if (netInf != null && netInf.isAvailable() && ((proxyHost == null) || "".equals(proxyHost))) {
                    isNetAvailable = true;
                    break;
                }
                Logger.infoLog(TAG, "APNNetUtil: isNetAvailable:sleeping:" + i);
            }
            return isNetAvailable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Unknown carrier ids yield an entry whose fields are all null.
     */
    private static ApnEntry buildNetApn(String carierId) {
        ApnEntry netApn = new ApnEntry();
        try {
            if ("1".equals(carierId)) {
                // 当前SIM卡是CMCC
                // 创建一条cmnet记录到数据库
                netApn.apnName = "中国移动cmnet";
                netApn.numeric = wapNumeric;
                netApn.mcc = wapMcc;
                netApn.mnc = wapMnc;
                netApn.apn = "cmnet";
                netApn.user = "";
                netApn.password = "";
                netApn.proxy = "";
                netApn.authType = "0";
                netApn.type = "default";
                netApn.current = "1";
            } else if ("2".equals(carierId)) {
                // 当前SIM卡是UNICOM
                // 创建一条uninet记录到数据库
                netApn.apnName = "中国联通uninet";
                netApn.numeric = wapNumeric;
                netApn.mcc = wapMcc;
                netApn.mnc = wapMnc;
                netApn.apn = "uninet";
                netApn.user = "";
                netApn.password = "";
                netApn.proxy = "";
                netApn.authType = "0";
                netApn.type = "default";
                netApn.current = "1";

            } else if ("3".equals(carierId)) {
                // 当前SIM卡是CTCC
                // 创建一条ctnet记录到数据库
                netApn.apnName = "中国电信ctnet";
                netApn.apn = "ctnet";
                netApn.numeric = wapNumeric;
                netApn.mcc = wapMcc;
                netApn.mnc = wapMnc;
                netApn.user = "ctnet@mycdma.cn";
                netApn.password = "vnet.mobi";
                netApn.proxy = "";
                netApn.authType = "0";
                netApn.type = "default";
                netApn.current = "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netApn;
    }
    
    
    
    /**
     * When several rows come back, the last one wins; returns null when the query yields none or
     * fails.
     */
    private static ApnEntry queryPreferApn(Context context) {
        Cursor cursor = null;
        ApnEntry preferAPN = null;
        try {
            cursor = context.getContentResolver().query(preferApnUri, null, null, null, null);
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
            Logger.infoLog(TAG, "APNUtil:PREFER APN" + preferAPN);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return preferAPN;
    }
    
    /**
     * Returns null rather than an empty list when no row matches or the query fails; findNetApn
     * accepts null.
     */
    private static List<ApnEntry> queryCurrentApns(Context context) {
        Cursor cursor = null;
        ApnEntry curApn = null;
        List<ApnEntry> allCurApnList = null;
        try {
            cursor = context.getContentResolver().query(apnsUri, null, "current = 1", null, "name ASC");
            if (cursor.moveToFirst()) {
                allCurApnList = new ArrayList<ApnEntry>();
                do {
                    curApn = new ApnEntry();
                    allCurApnList.add(curApn);
                    curApn.apnId = cursor.getString(cursor.getColumnIndex("_id"));
                    curApn.apnName = cursor.getString(cursor.getColumnIndex("name"));
                    curApn.numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                    curApn.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                    curApn.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                    curApn.apn = cursor.getString(cursor.getColumnIndex("apn"));
                    curApn.user = cursor.getString(cursor.getColumnIndex("user"));
                    curApn.password = cursor.getString(cursor.getColumnIndex("password"));
                    curApn.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    curApn.port = cursor.getString(cursor.getColumnIndex("port"));
                    curApn.mmsProxy = cursor.getString(cursor.getColumnIndex("mmsproxy"));
                    curApn.mmsPort = cursor.getString(cursor.getColumnIndex("mmsport"));
                    curApn.mmsc = cursor.getString(cursor.getColumnIndex("mmsc"));
                    curApn.type = cursor.getString(cursor.getColumnIndex("type"));
                    curApn.current = cursor.getString(cursor.getColumnIndex("current"));
                } while (cursor.moveToNext());
            }
            if (allCurApnList != null) {
                for (ApnEntry apn : allCurApnList) {
                    Logger.infoLog(TAG, "APNUtil:ALL APN" + apn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allCurApnList;
    }
    
    /**
     * Selects rows by the fixed ctnet user name, ignoring current; null on no match or failure.
     */
    private static List<ApnEntry> queryCtnetApns(Context context) {
        Cursor cursor = null;
        ApnEntry curApn = null;
        List<ApnEntry> allCurApnList = null;
        try {
            cursor = context.getContentResolver().query(apnsUri, null, "user=?", new String[] { "ctnet@mycdma.cn" },
                    null);
            if (cursor.moveToFirst()) {
                allCurApnList = new ArrayList<ApnEntry>();
                do {
                    curApn = new ApnEntry();
                    allCurApnList.add(curApn);
                    curApn.apnId = cursor.getString(cursor.getColumnIndex("_id"));
                    curApn.apnName = cursor.getString(cursor.getColumnIndex("name"));
                    curApn.numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                    curApn.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                    curApn.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                    curApn.apn = cursor.getString(cursor.getColumnIndex("apn"));
                    curApn.user = cursor.getString(cursor.getColumnIndex("user"));
                    curApn.password = cursor.getString(cursor.getColumnIndex("password"));
                    curApn.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    curApn.port = cursor.getString(cursor.getColumnIndex("port"));
                    curApn.mmsProxy = cursor.getString(cursor.getColumnIndex("mmsproxy"));
                    curApn.mmsPort = cursor.getString(cursor.getColumnIndex("mmsport"));
                    curApn.mmsc = cursor.getString(cursor.getColumnIndex("mmsc"));
                    curApn.type = cursor.getString(cursor.getColumnIndex("type"));
                    curApn.current = cursor.getString(cursor.getColumnIndex("current"));
                } while (cursor.moveToNext());
            }
            if (allCurApnList != null) {
                for (ApnEntry apn : allCurApnList) {
                    Logger.infoLog(TAG, "APNUtil:ALL APN" + apn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allCurApnList;
    }
    
    /**
     * With onlyProxy false the row must match the SIM's numeric, mcc and mnc, be named "cmnet" and
     * have a type containing "default".
     */
    private static boolean isCmnetApn(ApnEntry apn, boolean onlyProxy) {
        return (onlyProxy) ? (apn != null && "".equals(apn.proxy))
                : (apn != null && wapNumeric != null && wapNumeric.equals(apn.numeric) && wapMcc.equals(apn.mcc)
                        && wapMnc.equals(apn.mnc) && "cmnet".equals(apn.apn) && apn.type != null && apn.type
                            .contains("default"));
    }
    
    /**
     * Unlike the cmnet check, the full check asks for an empty proxy instead of a fixed APN name.
     */
    private static boolean isUninetApn(ApnEntry apn, boolean onlyProxy) {
        return (onlyProxy) ? (apn != null && "".equals(apn.proxy))
                : (apn != null && wapNumeric != null && wapNumeric.equals(apn.numeric) && wapMcc.equals(apn.mcc)
                        && wapMnc.equals(apn.mnc) && "".equals(apn.proxy) && apn.type != null && apn.type
                            .contains("default"));
    }
    
    /**
     * The full check also accepts a null proxy, but the onlyProxy branch does not.
     */
    private static boolean isCtnetApn(ApnEntry apn, boolean onlyProxy) {
        return (onlyProxy) ? (apn != null && "".equals(apn.proxy))
                : (apn != null && wapNumeric != null && wapNumeric.equals(apn.numeric) && wapMcc.equals(apn.mcc)
                        && wapMnc.equals(apn.mnc) && ("".equals(apn.proxy) || apn.proxy == null) && apn.type != null && apn.type
                            .contains("default"));
    }
}
