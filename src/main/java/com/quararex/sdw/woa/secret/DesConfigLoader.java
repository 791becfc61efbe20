/*
 * Recovers a product id and a replacement key from a hex string stored in the class. loadKeys
 * calls decryptKeys, which runs decrypt with the current staticKey as the DES key, splits the
 * plaintext on newlines and returns the lines. loadKeys then keeps the text after '=' on the first
 * two lines. Because loadKeys overwrites staticKey, any later decrypt call uses the loaded key
 * instead of the initial one.
 */
package com.quararex.sdw.woa.secret;

import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.sdw.woa.util.Logger;

public final class DesConfigLoader
{
    private static String logTag = "NatDesEncrypt";

    /**
     * Hex text consumed by decryptKeys; its length must be even or hexToBytes throws, and only
     * whole 8-byte blocks of it are decrypted.
     */
    private static String encryptedKeys = "B8DB53889B32D45DEE4DB30CD60D717AF02926D376BCC5F0D1299548FD496C4A0051DB72ACA1955D";

    private static String charset = "UTF-8";

    public static String productId = null;

    /**
     * Serves both as the DES key for decrypt and as a loaded value; because it starts non-null,
     * the loadKeys guard depends on productId alone until something sets it to null.
     */
    public static String staticKey = "CHANGEME";

    private static String[] decryptKeys()
    {

        try
        {
            String content = decrypt(encryptedKeys);
            if (content != null)
            {
                String[] strArr = content.split("\n");
                // Fewer than two lines counts as failure, since loadKeys needs both a product id
                // line and a key line.
                if (strArr.length > 1)
                {
                    return strArr;
                }
            }
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void loadKeys() throws WOAStateException
    {

        try
        {

            // After a successful parse productId is non-null, so repeated calls only log; if
            // decryption yields fewer than two lines, productId stays null and the next call tries
            // again.
            if (productId == null || staticKey == null)
            {
                String[] keys = decryptKeys();
                if (keys != null && keys.length > 1)
                {
                    // Takes the text between the first and second '='; a line with no '=' throws
                    // ArrayIndexOutOfBoundsException, which is rethrown below as
                    // WOAStateException.
                    productId = keys[0].split("=")[1];
                    staticKey = keys[1].split("=")[1];
                }
                Logger.debugLog(logTag, "DesEncryptId:" + productId + " ; DesEncryptIdKey:***");
            }
        } catch (Exception e)
        {
            Logger.errorLog(logTag, "LicenceKeyException:" + e.getMessage());
            throw new WOAStateException("LicenceKeyException:" + e.getMessage());
        }

        Logger.infoLog(logTag, "finish DesEncrypt Data :[" + productId + ":***]");

    }

    public static String decrypt(String  str)
    {
        // The catch below only prints the exception, so on any failure the hex input itself is
        // returned.
        String ret = str;
        if (str == null)
        {
            ret = "";
        } else
        {
            try
            {
                DesCipher des = new DesCipher();
                byte[] data = HexCodec.hexToBytes(str);

                byte[] tempData = new byte[8];
                byte[] key = staticKey.getBytes();
                // Only whole blocks are processed: 20 hex digits give 10 bytes, that is one block,
                // and the last two bytes of retData stay zero; trim later strips those along with
                // any other leading or trailing characters at or below a space.
                int blocks = data.length / 8;
                byte[] retData = new byte[data.length];

                for (int i = 0; i < blocks; i++)
                {
                    for (int j = 0; j < 8; j++)
                    {
                        tempData[j] = data[i * 8 + j];
                    }
                    byte[] temp = des.transform(key, tempData, 0);
                    for (int j = 0; j < 8; j++)
                    {
                        retData[i * 8 + j] = temp[j];
                    }
                }
                ret = new String(retData, charset).trim();
            } catch (Exception ee)
            {
                ee.printStackTrace();

            }
        }
        return ret;
    }

}
