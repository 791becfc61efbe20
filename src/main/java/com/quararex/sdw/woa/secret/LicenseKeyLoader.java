/*
 * Loads a product id and a key from the license.key asset. loadLicense calls readLicenseFile,
 * which reads the asset, decrypts it through DesStringDecryptor (keyed by this class's own
 * staticKey) and splits the result into lines. loadLicense then keeps the value after '=' on the
 * first two lines, overwriting staticKey. A failing read is retried, and a WOAStateException
 * reaches the caller only if the third attempt also fails.
 */
package com.quararex.sdw.woa.secret;

import android.content.Context;

import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.sdw.woa.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从License文件里面拿出KEY
 */
public final class LicenseKeyLoader {

    private final static String logTag = "InitSecret";

    public static String productId = null;

    /**
     * Read by DesStringDecryptor as the decryption key, so reassigning it changes how any later
     * license text is decrypted.
     */
    public static String staticKey = "CHANGEME";

    private static String[] readLicenseFile(Context context)
            throws WOAStateException {
        InputStream is = null;
        try {

            is = context.getAssets().open("license.key");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            // The file bytes are turned into text with the platform default charset before being
            // treated as hex.
            String content = DesStringDecryptor.decrypt(new String(buffer));
            
            if (content != null) {
                String[] strArr = content.split("\n");
                if (strArr.length > 1) {
                    return strArr;
                }
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is logged and rethrown as WOAStateException with the stack trace
            // flattened into the message; loadLicense catches it and tries again.
            Logger.errorLog(logTag, "LicenceKeyException:" + e.toString()
                    + e.getMessage());
            StackTraceElement elem[] = e.getStackTrace();
            StringBuffer buf = new StringBuffer();
            for (StackTraceElement element : elem) {
                buf.append(element);
            }
            throw new WOAStateException("LicenceKeyException:" + e.toString()
                    + "," + e.getMessage() + "," + buf.toString());
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void loadLicense(Context context) throws WOAStateException {
        Logger.infoLog(logTag, "start license.key :[" + BuildConfigInfo.versionName + "]");

        // Once values are loaded, the guard below skips the remaining passes. A license that
        // decrypts to fewer than two lines throws nothing, so all three passes re-read it and
        // productId ends up null.
        for (int i = 0; i < 3; i++) {
            try {

                if (productId == null || staticKey == null) {
                    String[] keys = readLicenseFile(context);
                    if (keys != null && keys.length >1) {
                        productId = keys[0].split("=")[1];
                        staticKey = keys[1].split("=")[1];
                    } 
                    Logger.debugLog(logTag, "productId:" + productId
                            + " ; staticKey:***");
                }
            } catch (Exception e) {
                Logger.errorLog(logTag, "LicenceKeyException:" + e.getMessage());
                if (i == 2) {
                    throw new WOAStateException("LicenceKeyException:" + e.getMessage());
                }
            }
        }
        Logger.infoLog(logTag, "finish license.key :[" + productId + ":***]");

    }

}
