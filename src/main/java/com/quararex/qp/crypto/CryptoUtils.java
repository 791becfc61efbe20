package com.quararex.qp.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wallet's ciphers: triple DES under a 24-char key for the values sent and stored, and RSA
 * under the payment server's certificate for the keys sent with them. Results are Base64.
 */
public final class CryptoUtils {
    private static final String DES = "DESede";
    private static final String DES_TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private CryptoUtils() {
    }

    /**
     * Encrypts the UTF-8 text under the 24-char key; null when the key or text can't be used.
     */
    public static String encrypt(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), DES));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts what encrypt made under the same key; null when it was not made so.
     */
    public static String decrypt(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), DES));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts the bytes with the certificate's public key.
     */
    public static String encrypt(byte[] data, X509Certificate certificate) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    /**
     * Reads an X.509 certificate given as PEM or as Base64 DER; null when there is none.
     */
    public static X509Certificate parseCertificate(String cert) {
        if (cert == null) {
            return null;
        }
        try {
            String body = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(body, Base64.DEFAULT)));
        } catch (Exception e) {
            return null;
        }
    }
}
