/*
 * Gathers client and device details for an update check and turns them into a URL query. The
 * constructor takes the phone and product id from AccountUtils, version and OS data from
 * DeviceInfo, and the screen size from the window manager. It also reads the beta flag and the
 * stored patch hash from UI preferences. buildQuery then only formats these values.
 */
package com.quararex.youni.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.utils.AccountUtils;

/**
 * 获取最新的客户端版本更新信息请求
 * 
 * 
 */
public class UpdateCheckRequest extends ApiMessage {
    private static final long serialVersionUID = -5516581776291158066L;
    private static final String TAG = UpdateCheckRequest.class
            .getSimpleName();
    private String productId;
    private String mobile;
    private int versionCode;
    private String versionName;
    /**
     * Sent as clientOSPlatform, and nothing here changes it.
     */
    private int clientOSPlatform = 2;
    private String osVersion;
    private String screenResolution;
    private boolean beta;
    private String patchMd5;

    public UpdateCheckRequest(Context context) {
        SharedPreferences uiPrefs = PreferencesHelper
                .getUiPreferences(context);
        mobile = AccountUtils.getSelfPhoneNumber();
        productId = AccountUtils.getProductId();

        DeviceInfo deviceInfo = new DeviceInfo(context);
        versionCode = DeviceInfo.getVersionCode(context);
        osVersion = deviceInfo.osVersion;
        versionName = deviceInfo.appVersion.versionName;

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Width comes first, so a 1080 by 1920 screen gives "1080-1920".
        wm.getDefaultDisplay().getMetrics(metrics);
        screenResolution = new StringBuilder().append(metrics.widthPixels)
                .append("-").append(metrics.heightPixels).toString();
        // Only a stored 0 marks beta. The default of 1, and any other value, leave beta false.
        int versionType = uiPrefs.getInt("update_beta_version", 1);
        if (versionType == 0) {
            beta = true;
        }
        // A missing hash reads as "", which buildQuery treats as absent, so pmd5 is omitted.
        patchMd5 = PreferencesHelper.getUiPreferences(context).getString(
                "apk_file_hash_code_md5", "");

    }

    @Override
    public final String buildQuery() {
        StringBuffer q = new StringBuffer();
        // versionName and the OS version are URL-encoded, as they may contain spaces or '&'.
        q.append("mobile=").append(mobile);
        // mobile, productId and screenResolution are appended without encoding.
        q.append("&productId=").append(productId);
        q.append("&versionCode=").append(versionCode);
        q.append("&versionName=").append(Uri.encode(versionName));
        q.append("&clientOSPlatform=").append(clientOSPlatform);
        q.append("&clientOSPlatformVersion=").append(Uri.encode(osVersion));
        q.append("&clientScreenResolution=").append(screenResolution);
        // beta=true is added only for the beta track. Otherwise the parameter is absent rather
        // than sent as false.
        if (beta) {
            q.append("&beta=").append(true);
        }
        if (!TextUtils.isEmpty(patchMd5)) {
            q.append("&pmd5=").append(patchMd5);
        }
        return q.toString().toString();
    }
}
