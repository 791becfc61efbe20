// Stand-in for the obfuscated Base64 helper of an outside codec library (org.a.a.a.a.a_2): only
// the members the app calls, a(byte[]) encoding to Base64 and b(byte[]) decoding from it, handed
// on to commons-codec.
package org.a.a.a.a;

import org.apache.commons.codec.binary.Base64;

public class a_2 {

	public static byte[] a(byte[] data) {
		return Base64.encodeBase64(data);
	}

	public static byte[] b(byte[] data) {
		return Base64.decodeBase64(data);
	}
}
