/*
 * In-memory key/value cache held by the SDK instance, with lazy getters for app version, user
 * agent, IMEI, phone number, certificate, token and account profile. Most getters check the map
 * first. On a miss they compute the value from the package manager, DeviceInfo, CertLoader or
 * QpPrefs and store it for later calls. The token is read from QpPrefs on every call. The account
 * profile is kept both as JSON in QpPrefs and as an object in the map, so it survives a restart
 * while reads after a save in the same process skip parsing.
 */
package com.quararex.qp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.modules.user.UserProfile;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * 临时缓存数据
 */
public final class QpCache {

    private Context context;
    /**
     * Backing map. get ignores null keys, and put ignores a null key or value, so a null value is
     * never stored.
     */
    private Map<String, Object> store;

    public QpCache(Context paramContext) {
        context = paramContext;
        store = new HashMap<String, Object>();
    }

    public final Object get(String paramString) {
        Object localObject = null;
        if (paramString != null) {
            localObject = store.get(paramString);
        } else {
            new IllegalArgumentException(
                    "null pointer value for key via get(String key)");
        }
        return localObject;
    }

    public final void put(String paramString, Object paramObject) {
        if ((paramString == null) || (paramObject == null))
            new IllegalArgumentException(
                    "null pointer value for key or value via put(String key, Object value)");
        else
            store.put(paramString, paramObject);
    }

    /**
     * Goes to the map directly, so a null key reaches HashMap, which accepts it and returns null.
     */
    public final Object remove(String paramString) {
        return store.remove(paramString);
    }

    /**
     * Builds "a." plus versionName, so versionName 2.3.1 gives "a.2.3.1". It reads the package
     * through QpSdk's context, not this cache's context. A missing package yields null, which is
     * not cached, so the lookup repeats on the next call.
     */
    public final String getQpVersion() {
        String value = (String) store.get("qp_version");
        if (value == null) {
            try {
                PackageInfo localPackageInfo = QpSdk.getContext()
                        .getPackageManager()
                        .getPackageInfo(QpSdk.getContext().getPackageName(), 0);
                if (localPackageInfo != null) {
                    value = "a." + localPackageInfo.versionName;
                    store.put("qp_version", value);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.getMessage();
                value = null;
            }

        }
        return value;
    }

    public final String getUserAgent() {
        String value = (String) get("qp_user_agent");
        if (value == null) {
            // A null user agent is not cached, so the next call tries again.
            value = DeviceInfo.buildUserAgent(QpSdk.getContext());
            if (value != null) {
                put("qp_user_agent", value);
            }
        }
        return value;
    }

    public final String getImei() {
        String value = (String) get("qp_imei");
        if (value == null) {
            value = DeviceInfo.getImei();
            // put drops a null value, so a null IMEI is fetched again on every call.
            put("qp_imei", value);
        }
        return value;
    }

    public final String getPhoneNumber() {
        String value = (String) get("qp_phonenum");
        if (value == null) {
            value = DeviceInfo.getPhoneNumber();
            // As with the IMEI, a null number is not kept and is fetched again next time.
            put("qp_phonenum", value);
        }
        return value;
    }

    public final X509Certificate getCertificate() {
        X509Certificate value = (X509Certificate) get("qp_cert");
        if (value == null) {
            // Parses the certificate data from CertLoader; only a successful parse is cached.
            value = CryptoUtils.parseCertificate(CertLoader
                    .loadCert(QpSdk.getContext()));
            if (value != null) {
                put("qp_cert", value);
            }
        }
        return value;
    }

    /**
     * The stored token comes from QpPrefs each time. The map entry is written but never read here,
     * and the method returns null when nothing is stored.
     */
    public final String getToken() {
        String str = null;
        QpSdk.getContext();
        String value = QpPrefs.getString("qp_token", (String) null);
        if (value != null) {
            str = DeviceInfo.encryptData(value);
            // 未变化时改用密钥解密
            if (str.equals(value)) {
                str = CryptoUtils.decrypt(value, DeviceInfo.getEncryptKey());
            }
            if (str != null) {
                put("qp_token", str);
            }
        }
        return str;
    }

    /**
     * 缓存qp的登陆账号信息
     * 
     * @param paramUserProfile
     *            账户信息
     */
    public final void saveAccountInfo(final UserProfile paramUserProfile) {
        // A null profile is ignored. Otherwise the Gson JSON goes to QpPrefs for later sessions,
        // and the object goes into the map so getAccountInfo returns that same instance without
        // parsing.
        if (paramUserProfile != null) {
            final String userProfileJson = new Gson().toJson(paramUserProfile);
            Context ctx = context;
            QpPrefs.putString("QP_ACCOUNT_INFO", userProfileJson);

            put("QP_O_ACCOUNT_INFO", paramUserProfile);
        }
    }

    /**
     * 获取qp的登陆账号信息
     * 
     * @return 账户信息 缓存为null时，返回null
     */
    public final UserProfile getAccountInfo() {
        // On a miss this parses the JSON saved in QpPrefs. The parsed profile is not put back into
        // the map, so each such call parses again. Malformed JSON or any other exception gives
        // null.
        UserProfile value = (UserProfile) get("QP_O_ACCOUNT_INFO");
        if (value == null) {
            try {
                Context ctx = context;
                String userProfileJson = QpPrefs.getString("QP_ACCOUNT_INFO", (String) null);
                if (userProfileJson != null) {
                    value = new Gson().fromJson(userProfileJson, UserProfile.class);
                } else
                    value = null;
            } catch (Exception e) {
                value = null;
            }

        }
        return value;
    }
}
