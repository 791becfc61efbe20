/*
 * Answers questions about the device's region and data network, and refreshes the stored SIM
 * details. Most methods first call OpenAPIDelegate.getInstance so that license data and the user
 * agent are loaded before other work. refreshSimInfo wipes the in-memory caches and the UserInfo
 * preferences, then re-reads the IMSI. It stores the IMSI and a two-digit carrier code taken from
 * it, which SimInfo.getImsi and other readers of CacheUtil pick up later. isOutsideChina decides
 * the region from the network country code and the operator name, falling back to true.
 */
package com.quararex.sdw.woa.network;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.sdw.woa.exception.WOAException;
import com.quararex.sdw.woa.apn.ApnEntry;
import com.quararex.sdw.woa.apn.ApnUtil;
import com.quararex.sdw.woa.apn.ApnWapUtil;
import com.quararex.sdw.woa.area.AreaCodeHelper;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.openapi.OpenAPIDelegate;
import com.quararex.sdw.woa.sdcard.SdCardData;
import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.sdw.woa.util.CacheUtil;
import com.quararex.sdw.woa.util.Logger;
import com.quararex.sdw.woa.util.RequestTimer;
import com.quararex.sdw.woa.util.SimInfo;

public final class NetworkHelper {

    /**
     * 获取当前所在的区号
     * 
     * @return 中国大陆 = 86
     */
    public static int getNetworkType(Context context) {
        // Called for its initialization side effect: it loads license keys and the user agent when
        // they are missing.
        OpenAPIDelegate.getInstance(context);
        // The result is the area code from AreaCodeHelper, not an Android network type constant;
        // 86 means mainland China by this method's contract.
        int areaCode = AreaCodeHelper.getAreaNum(context);
        return areaCode;
    }

    /**
     * 判断当前区号是否为中国大陆(86)
     */
    public static boolean isMobileNetwork(Context context) {
        // Unlike getNetworkType, this does not run the OpenAPIDelegate initialization first.
        int areaCode = AreaCodeHelper.getAreaNum(context);
        if (areaCode == 86) {
            return true;
        }
        return false;
    }

    /**
     * 判断用户是否是在是国外
     * 
     * @return 是 = true 其它 = false
     **/
    public static boolean isOutsideChina(Context context) {
        // Starts as true, so a missing telephony service or an exception in the checks below
        // reports the device as outside China.
        boolean bRet = true;
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DualSimManager dualSimMgr = DualSimManager.getInstance(context);
        if (telMgr != null) {
            try {
                // The country match ignores case, so "cn" also counts as inside China.
                String cName = dualSimMgr.getNetworkCountryIso();
                Logger.infoLog("OpenAPI", "Romating cName=" + cName);
                if ((cName != null) && ("CN".equalsIgnoreCase(cName))) {
                    return false;
                }
                String operatorName = dualSimMgr.getNetworkOperatorName();
                Logger.infoLog("OpenAPI", "Romating operatorName=" + operatorName);
                // The operator name counts as domestic if it contains the Chinese word for China
                // or "china" in any case, starts with "ctc" or "chn-", or equals "ct" or "cmcc".
                // For example, "CHN-XYZ" lowercases to "chn-xyz" and matches.
                if (operatorName != null
                		&& (operatorName.indexOf("中国") != -1 ||
                				operatorName.toLowerCase().indexOf("china") != -1 ||
                					operatorName.toLowerCase().startsWith("ctc") ||
                						operatorName.toLowerCase().equals("ct") ||
                							operatorName.toLowerCase().equals("cmcc") ||
                								operatorName.toLowerCase().startsWith("chn-"))) {
                    return false;
                }
                if ((dualSimMgr.getDefaultSim() != -1)
                        && TextUtils.isEmpty(operatorName) && TextUtils.isEmpty(operatorName)) {
                    // 有默认卡但运营商名称为空时视为在国内
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    /**
     * 刷新SIM卡信息
     */
    public static void refreshSimInfo(Context context) {
        try {
            // Clears the caches and every key in the UserInfo preferences before the SIM is read
            // again. Failures here are swallowed so the IMSI refresh below still runs.
            CacheUtil.clearMemoryCache();
            CacheUtil.clearPermanentData(context);
            CacheUtil.clearSessionCache();
            SdCardData.backupSdCardData();
        } catch (Exception ex) {
        }

        try {
            TelephonyManager telMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            DualSimManager dualSimMgr = DualSimManager.getInstance(context);
            if (telMgr != null) {
                String imsi = dualSimMgr.getSubscriberId();
                Logger.infoLog("OpenAPI", "imsi:" + imsi);
                if (Logger.debugEnabled) {
                    System.out.println("imsi=" + imsi);
                }

                // With no IMSI nothing is stored, so the caches cleared above stay empty.
                if (imsi == null || "".equals(imsi)) {
                    return;
                }
                // The preferences were cleared above, so this is normally null and the IMSI is
                // written again.
                String imsiinfo = CacheUtil.getPermanentData(context, "imsi");
                Logger.debugLog("OpenAPI", "from PermanentData:" + imsiinfo);
                Logger.infoLog("OpenAPI", "change Sim:" + !imsi.equals(imsiinfo));
                if (!imsi.equals(imsiinfo)) {
                    CacheUtil.savePermanentData(context, "imsi", imsi);
                }
                // IMSI的第4、5位为运营商代码
                String carrier = imsi.substring(3, 5);
                Logger.infoLog("OpenAPI", "carrier:" + carrier);
                if (Logger.debugEnabled) {
                    System.out.println("carrier=" + carrier);
                }
                // The carrier code, for example "00" from IMSI 460001234567890, goes into the
                // session cache and the preferences. An IMSI shorter than five characters makes
                // substring throw; the catch below prints it and neither value is stored.
                CacheUtil.putCache("imsi_carrier", carrier);
                CacheUtil.savePermanentData(context, "imsi_carrier", carrier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换到数据网络
     */
    public static boolean switchToNetwork(boolean keepOnLine, Context context)
            throws WOAException {
        OpenAPIDelegate.getInstance(context);
        RequestTimer.recordRequestTime("switchToNet");
        // When switchDisabled is set, ApnUtil is not called and false is returned; the request
        // time is recorded either way.
        return (BuildConfigInfo.switchDisabled ? false : ApnUtil
                .switchToNetApn(keepOnLine, context));
    }

    /**
     * 判断当前数据网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        OpenAPIDelegate.getInstance(context);
        // Returns what ApnWapUtil.isWapApn reports for the preferred APN and the carrier id that
        // SimInfo resolves from the caches or a file.
        ApnEntry apnEntry = ApnWapUtil.getPreferApn(context);
        return ApnWapUtil.isWapApn(SimInfo.getCarrierId(context), apnEntry);
    }
}
