/*
 * Encrypts and decrypts with DES, using a key built from the bytes of a caller-supplied string.
 * The static methods build a fresh key and Cipher on each call. encryptString and decryptToString
 * add Base64 around encryptBytes and decryptBytes. The instance methods keep one Cipher instead:
 * init must run first, then update handles chunks and doFinal finishes, while reset drops the
 * cipher and key so init is needed again.
 */
package com.quararex.youni.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Wraps the Java cipher class so it is easy to use. Works with DES.
 */
public final class DesCipher {
	private Cipher cipher;
	private Key key;
	private int blockSize;
	private static String DEFAULT_KEY = "2W5PhrM+nrA=";

	public static String encryptString(String input, String strKey)
			throws Exception {
		// The plaintext bytes come from the platform default charset, and the ciphertext is
		// returned as Base64 text.
		byte[] returnStr = encryptBytes(strKey, input.getBytes());
		return new String(Base64.encodeBase64(returnStr));
	}

	public static String decryptToString(byte[] input, String strKey)
			throws Exception {

		// input holds Base64 text as bytes; it is decoded before decryption and the plain result
		// is read as UTF-8.
		byte[] returnStr = decryptBytes(strKey, Base64.decodeBase64(input));
		return new String(returnStr, "utf-8");
	}

	public static byte[] decryptBytes(String strKey, byte[] input)
			throws Exception {
		// 生成密钥
		Key key = buildDesKey(strKey);

		// 解密对象
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] result = cipher.doFinal(input);

		return result;
	}

	public static byte[] encryptBytes(String strKey, byte[] input)
			throws Exception {
		// 生成密钥
		Key key = buildDesKey(strKey);

		// 加密对象
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] result = cipher.doFinal(input);

		return result;
	}

	/**
	 * DESKeySpec takes the first 8 bytes of the key string and throws if there are fewer than 8,
	 * so shorter keys fail here.
	 */
	private static Key buildDesKey(String strKey) throws Exception {
		// 生成密钥
		DESKeySpec objDesKeySpec = new DESKeySpec(strKey.getBytes());// 1.生成密钥

		// 获取DES的SecretKeyFactory对象
		SecretKeyFactory objKeyFactory = SecretKeyFactory.getInstance("DES");
		return objKeyFactory.generateSecret(objDesKeySpec);// 2.构建密钥
	}

	/**
	 * Any failure is rethrown as a RuntimeException, so the initial 0 is never returned; on
	 * success the caller gets the cipher's block size.
	 */
	public final int init(int opmode, String key) {
		int retval = 0;
		try {
			this.key = buildDesKey(key);
			this.cipher = Cipher.getInstance("DES");
			this.cipher.init(opmode, this.key);
			this.blockSize = this.cipher.getBlockSize();
			retval = this.blockSize;
		} catch (Exception e) {
			throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
		}
		return retval;
	}

	public final int update(byte[] input, int inputOffset, int inputLen, byte[] output)
			throws ShortBufferException {
		return this.cipher.update(input, inputOffset, inputLen, output);
	}

	public final void reset() {
		this.cipher = null;
		this.key = null;
	}
	
	public final byte[] doFinal() throws Exception{
		return this.cipher.doFinal();
	}
}
