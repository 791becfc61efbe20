package com.quararex.youni.utils;

import com.quararex.youni.crypto.DesCipher;

/**
 * DES with a text key (crypto.DesCipher): encrypt gives Base64 text, decrypt takes the cipher
 * bytes the caller has already Base64-decoded.
 */
public final class CipherUtils {
	private CipherUtils() {
	}

	public static String encrypt(String text, String key) throws Exception {
		return DesCipher.encryptString(text, key);
	}

	public static String decrypt(byte[] data, String key) throws Exception {
		return new String(DesCipher.decryptBytes(key, data), "utf-8");
	}
}
