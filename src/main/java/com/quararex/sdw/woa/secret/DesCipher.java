package com.quararex.sdw.woa.secret;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Single-block DES on 8-byte blocks; mode 0 decrypts, any other encrypts.
 */
final class DesCipher {

    final byte[] transform(byte[] key, byte[] block, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode == 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher.doFinal(block);
    }
}
