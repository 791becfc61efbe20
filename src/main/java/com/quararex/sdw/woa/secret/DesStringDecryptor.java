/*
 * Decrypts a hex string block by block with DES in the same way as DesConfigLoader.decrypt, but
 * keyed by LicenseKeyLoader.staticKey, so its result depends on whether loadLicense has already
 * replaced that key. Null input gives an empty string, and on an exception the input comes back
 * unchanged.
 */
package com.quararex.sdw.woa.secret;

public final class DesStringDecryptor {

	private static String charset = "UTF-8";

	public static String decrypt(String str) {
		String ret = str;
		if (str == null) {
			ret = "";
		} else {
			try {
				DesCipher des = new DesCipher();
				byte[] data = HexCodec.hexToBytes(str);

				byte[] tempData = new byte[8];
				byte[] key = LicenseKeyLoader.staticKey.getBytes();
				int blocks = data.length / 8;
				byte[] retData = new byte[data.length];

				for (int i = 0; i < blocks; i++) {
					for (int j = 0; j < 8; j++) {
						tempData[j] = data[i * 8 + j];
					}
					byte[] temp = des.transform(key, tempData, 0);
					for (int j = 0; j < 8; j++) {
						retData[i * 8 + j] = temp[j];
					}
				}
				ret = new String(retData, charset).trim();
			} catch (Exception ee) {
				ee.printStackTrace();

			}
		}
		return ret;
	}

}
