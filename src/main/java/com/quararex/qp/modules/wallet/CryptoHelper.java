/*
 * Packs a value into a Bundle in encrypted form. The value is encrypted with a symmetric key
 * string, and that key is itself encrypted with the certificate loaded through the stored context.
 * Both results go into the same Bundle: the value under the caller's key and the key under
 * encryptKey.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;
import android.os.Bundle;

import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api3.CertLoader;

import java.security.cert.X509Certificate;

public class CryptoHelper {
    public Context context = null;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    /**
     * 
     * 处理报文加密：打包数据报文、以及加密key
     * 
     * @param data
     * @param key 加密后的value保存到上行报文中所用的key
     * @param value
     */
    public final Bundle buildEncryptedBundle(Bundle data, String key,
            String value) {
        // A new random 24-character key is made on each call, so each message is encrypted under
        // its own key.
        String encryptKey = RandomUtils.randomString(24);
        return buildEncryptedBundleWithKey(data, key, value, encryptKey);
    }

    /**
     * 
     * 处理报文加密：打包数据报文、以及加密key
     * 
     * @param data
     * @param key 加密后的value保存到上行报文中所用的key
     * @param value
     * @param encryptKey value加密的key值
     */
    public final Bundle buildEncryptedBundleWithKey(Bundle data, String key,
            String value, String encryptKey) {
        // A supplied Bundle is filled in place and returned; a null one is replaced by a new
        // Bundle.
        Bundle bundle = null;
        if (data == null) {
            bundle = new Bundle();
        } else {
            bundle = data;
        }
        X509Certificate cert = CryptoUtils
                .parseCertificate(CertLoader.loadCert(context));

        String ekey = null;
        try {
            // The key is encrypted as UTF-16LE bytes, and any failure, including an encoding
            // error, is rethrown unchecked.
            ekey = CryptoUtils.encrypt(encryptKey.getBytes("utf-16le"),
                cert);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String encrypted = CryptoUtils.encrypt(value, encryptKey);
        bundle.putString("encryptKey", ekey);
        bundle.putString(key, encrypted);

        return bundle;
    }
}
