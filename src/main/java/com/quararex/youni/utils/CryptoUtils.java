package com.quararex.youni.utils;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the app's requests: AES (ECB, PKCS5 padding) under the MD5 of the given key,
 * HMAC-SHA1 signatures, MD5 digests, and their Base64 (no line breaks) and hex texts.
 * A failing cipher gives null.
 */
public final class CryptoUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private CryptoUtils() {
	}

	private static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		if (key == null || data == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		return aes(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] encrypt(String key, byte[] data) {
		return key == null ? null : encrypt(key.getBytes(StandardCharsets.UTF_8), data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	/** Encrypts data under seed. */
	public static byte[] transform(String seed, byte[] data) {
		return encrypt(seed, data);
	}

	/** MD5 of key followed by data. */
	public static byte[] digest(byte[] key, byte[] data) {
		return md5(key, data);
	}

	public static byte[] hmac(byte[] key, byte[] data) {
		if (key == null || data == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public static byte[] hmac(String key, byte[] data) {
		return key == null ? null : hmac(key.getBytes(StandardCharsets.UTF_8), data);
	}

	public static byte[] computeMac(byte[] key, byte[] data) {
		return hmac(key, data);
	}

	public static byte[] sign(byte[] key, byte[] data) {
		return hmac(key, data);
	}

	public static byte[] signWithLabel(byte[] key, byte[] data) {
		return hmac(key, data);
	}

	// ---- Base64

	public static String encode(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encodeToString(byte[] data) {
		return encode(data);
	}

	public static String encodeBytes(byte[] data) {
		return encode(data);
	}

	public static String encodeBase64(byte[] data) {
		return encode(data);
	}

	public static String toBase64(byte[] data) {
		return encode(data);
	}

	/** Text that isn't Base64 throws IOException, as the callers expect. */
	public static byte[] decode(String text) throws IOException {
		try {
			return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static byte[] toBytes(String text) throws IOException {
		return decode(text);
	}

	// ---- hex

	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0xf];
			out[2 * i + 1] = HEX[data[i] & 0xf];
		}
		return new String(out);
	}

	public static String toHexString(byte[] data) {
		return toHex(data);
	}

	public static String bytesToHex(byte[] data) {
		return toHex(data);
	}

	public static String encodeHex(byte[] data) {
		return toHex(data);
	}

	public static String toText(byte[] data) {
		return toHex(data);
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	public static byte[] fromHex(String hex) {
		return hexToBytes(hex);
	}
}
