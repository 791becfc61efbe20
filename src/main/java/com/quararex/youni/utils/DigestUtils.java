package com.quararex.youni.utils;

import org.apache.commons.codec.binary.Base64;

/**
 * The Base64 text of the encrypted tokens that requests carry, as DesCipher.encryptString makes it.
 */
public final class DigestUtils {
	private DigestUtils() {
	}

	public static String encode(byte[] data) {
		return new String(Base64.encodeBase64(data));
	}

	/** The token text of encrypted bytes. */
	public static String digest(byte[] data) {
		return encode(data);
	}

	public static byte[] decode(String text) {
		return Base64.decodeBase64(text.getBytes());
	}
}
