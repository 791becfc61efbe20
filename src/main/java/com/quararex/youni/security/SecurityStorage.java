/*
 * Reads, writes and removes strings in the "security" SharedPreferences file, and creates an RSA
 * client key pair stored there. From API 11 it opens the file with MODE_MULTI_PROCESS, so each of
 * the app's processes rereads values the other committed. Below API 11, values are written to the
 * AppContext preferences, and the "security" file is read only for keys it still holds.
 */
package com.quararex.youni.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.youni.AppContext;

import org.apache.commons.codec.binary.Base64;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public final class SecurityStorage {
    @TargetApi(11)
    public static String getPref(Context ctx, String key, String defaultValue) {
        // A key still in the private file wins; otherwise the AppContext preference is read.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_PRIVATE);
            if (pref.contains(key))
                return pref.getString(key, defaultValue);
            else
                return AppContext.getPreference(key, defaultValue);
        } else {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_MULTI_PROCESS);
            return pref.getString(key, defaultValue);
        }
    }

    @TargetApi(11)
    public static void putPref(Context ctx, String key, String val) {
        if (android.os.Build.VERSION.SDK_INT < 11) {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_PRIVATE);
            // The old copy is removed first, because getPref would otherwise keep returning it
            // instead of the value written below.
            if (pref.contains(key)) {
                pref.edit().remove(key).commit();
            }
            AppContext.putPreference(key, val);
        } else {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_MULTI_PROCESS);
            pref.edit().putString(key, val).commit();
        }
    }

    @TargetApi(11)
    public static void removePref(Context ctx, final String key) {
        if (android.os.Build.VERSION.SDK_INT < 11) {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_PRIVATE);
            if (pref.contains(key)) {
                pref.edit().remove(key).commit();
            }
            // Removed from both places, since getPref below API 11 reads either one.
            AppContext.removePreference(key);
        } else {
            SharedPreferences pref = ctx.getSharedPreferences("security", Context.MODE_MULTI_PROCESS);
            pref.edit().remove(key).commit();
        }
    }

    /**
     * Creates a 2048-bit RSA pair and stores both halves as Base64 of their encoded bytes. An
     * exception thrown before the writes leaves both keys unset, so callers that read them again
     * get "".
     */
    public static void generateClientKeys(Context context) {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair keypair = keyGen.generateKeyPair();
            String clientPk = keyToBase64(keypair.getPublic());
            String clientPrivateKey = keyToBase64(keypair.getPrivate());
            putPref(context, "security_client_public_key", clientPk);
            putPref(context, "security_client_private_key", clientPrivateKey);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
        } catch (Exception exception) {
        }
    }

    private static String keyToBase64(Key key) throws Exception {
        // For RSA keys from KeyPairGenerator, getEncoded gives X.509 bytes for the public key and
        // PKCS#8 bytes for the private one.
        byte bs[] = key.getEncoded();
        return new String(Base64.encodeBase64(bs));
    }
}
