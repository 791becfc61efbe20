package com.quararex.sdw.woa.apn;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * @desc WIFI操作类
 */
public final class WifiUtil {
    
    /**
     * 判断WIFI是否打开
     * @param context
     * @return 是否打开
     */
    public static boolean isWifiEnabled(Context context) {
        // Assumes the WIFI service is present; a null manager throws here.
        WifiManager wf = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wf.isWifiEnabled();
    }
}
