// Stand-in for the XMPP library's zipped-text helper (obfuscated org.jivesoftware.smack.f.a_2):
// Base64 text of a deflated block, both ways.
package org.jivesoftware.smack.f;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public final class a_2 {
	private a_2() {
	}

	/** Decodes the Base64 text and inflates it. */
	public static byte[] a(String text) {
		return b_2.b(Base64.decodeBase64(text.trim().getBytes(StandardCharsets.US_ASCII)));
	}

	/** Deflates the bytes and encodes them as Base64 text. */
	public static String a(byte[] data) {
		return new String(Base64.encodeBase64(b_2.a(data)), StandardCharsets.US_ASCII);
	}
}
