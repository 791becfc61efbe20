package com.quararex.sdw.woa.account;

import android.content.Context;

import com.quararex.sdw.woa.sdcard.SdCardData;
import com.quararex.sdw.woa.util.StringUtil;

import org.json.JSONObject;

/**
 * The signed-in user that the sdcard data holds.
 */
public final class AccountManager {

    private static AccountManager instance;

    private AccountManager(Context context) {
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    /**
     * The USER entry of the sdcard data, or "" when there is none.
     */
    public final String getUserId() {
        try {
            String data = SdCardData.readSdCardData(false);
            if (!StringUtil.isNullOrEmpty(data)) {
                return new JSONObject(data).optString(SdCardData.userKey, "");
            }
        } catch (Exception e) {
        }
        return "";
    }
}
