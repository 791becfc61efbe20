package com.quararex.login;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts passwords and signatures with the login server's public key; the server names the key
 * by its version.
 */
public final class RsaCrypto {
	private static final String version = "1";

	private static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDR21izXqB2hH2O490JfSeX8lqb7fvBH8jykUlLJJDPcv+dGOb8qSkYwZzbcGFqrs+A06FZamb1wIoOgopIEuowrCjJncR6dSM7KSVmeVUpbwvvToOo8n3PQbWuhLvjrfgRR1N9kyJZdgqthXLS7vXCMhdkq61eLKfD1/OVHJaQQIDAQAB";

	public static String getVersion() {
		return version;
	}

	public static String encrypt(String text) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
