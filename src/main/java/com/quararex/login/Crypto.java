package com.quararex.login;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the passport fields with the symmetric key agreed for the current GUID.
 */
public final class Crypto {
	private static String key = RandomUtil.randomString(8);

	public static String getKey() {
		return key;
	}

	public static void setKey(String newKey) {
		key = newKey;
	}

	public static String encrypt(String text) throws Exception {
		return encrypt(text, null, null);
	}

	/**
	 * A null key uses the current one; a null text gives an empty string.
	 */
	public static String encrypt(String text, String withKey, Context context) throws Exception {
		if (text == null) {
			return "";
		}
		String k = withKey == null ? key : withKey;
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(k.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
