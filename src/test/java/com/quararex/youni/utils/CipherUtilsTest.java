package com.quararex.youni.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * The tokens of the pay and wine requests: encrypt gives Base64 text, and the servers' answers,
 * Base64-decoded by the callers, decrypt back with the same key.
 */
public class CipherUtilsTest {

	@Test
	public void decryptTakesTheDecodedCipherBytes() throws Exception {
		String token = CipherUtils.encrypt("13800138000_abc123", "k3y-0f-8");
		assertNotEquals("13800138000_abc123", token);
		byte[] answer = Base64.decodeBase64(token.getBytes());
		assertEquals("13800138000_abc123", CipherUtils.decrypt(answer, "k3y-0f-8"));
	}

}
