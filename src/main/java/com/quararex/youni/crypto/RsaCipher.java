/*
 * Encrypts a string with an RSA public key and decrypts bytes with an RSA private key, both keys
 * given as Base64 text. Keys are parsed by the two private helpers, which print the error and
 * return null when parsing fails. encrypt returns Base64 ciphertext, but decrypt hands bb to the
 * cipher as raw bytes, so output of encrypt must be Base64-decoded before it is passed back. Both
 * methods use the same built-in key string when key is null.
 */
package com.quararex.youni.crypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;

public final class RsaCipher {
	private static RSAPublicKey parsePublicKey(byte[] encodedKey) {
		PublicKey key;
		try {
			X509EncodedKeySpec pkcs8EncodedKey = new X509EncodedKeySpec(
					Base64.decodeBase64(encodedKey));
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			key = keyFact.generatePublic(pkcs8EncodedKey);
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return (RSAPublicKey) key;
	}

	private static RSAPrivateKey parsePrivateKey(byte[] encodedKey) {
		PrivateKey key;
		try {
			PKCS8EncodedKeySpec pkcs8EncodedKey = new PKCS8EncodedKeySpec(
					Base64.decodeBase64(encodedKey));
			// The private key factory is requested from the provider registered as BC, so if that
			// provider is not registered this throws and null is returned.
			KeyFactory keyFact = KeyFactory.getInstance("RSA", "BC");
			key = keyFact.generatePrivate(pkcs8EncodedKey);
		} catch (Exception e) {
			// an unparsable key gives no key
			e.printStackTrace();
			return null;
		}
		return (RSAPrivateKey) key;
	}

	public static String encrypt(String content, String key) {
		if(key == null){
			key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCw/pgadAjbF/KwAEAIptVK/yxMThtI9a92EAwQ3NPh6ut3l685c0v39RIWMAjBd5uKK5qYNwxwZtR7VOLBI5HTVRaZ9U7n9l7bvBGXmmgbfbVzza6BY+K+HNVOwdaj3zZQkXmGkYllf1wkQZl9xR6CQRa4CZ3DXGN/6r8coAxSwwIDAQAB";
		}
		RSAPublicKey ra = parsePublicKey(key.getBytes());
		Cipher c = null;
		try {
			c = Cipher.getInstance("RSA");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			c.init(Cipher.ENCRYPT_MODE, ra);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
		byte[] k = null;
		try {
			// content becomes bytes in the platform default charset; input too long for one RSA
			// block makes doFinal throw, and that gives null.
			k = c.doFinal(content.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new String(Base64.encodeBase64(k));
	}

	public static String decrypt(byte[] bb, String key) {
		if(key == null){
			key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCw/pgadAjbF/KwAEAIptVK/yxMThtI9a92EAwQ3NPh6ut3l685c0v39RIWMAjBd5uKK5qYNwxwZtR7VOLBI5HTVRaZ9U7n9l7bvBGXmmgbfbVzza6BY+K+HNVOwdaj3zZQkXmGkYllf1wkQZl9xR6CQRa4CZ3DXGN/6r8coAxSwwIDAQAB";
		}
		RSAPrivateKey rrk = parsePrivateKey(key.getBytes());
		Cipher c = null;
		try {
			c = Cipher.getInstance("RSA");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			c.init(Cipher.DECRYPT_MODE, rrk);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
		byte[] k = null;
		try {
			// Only block size and padding errors are caught here, and they give null without
			// printing a trace.
			k = c.doFinal(bb);
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}

		return new String(k);
	}
}
