// Stand-in for the repackaged Base64 codec com.sd.common.util.codec.binary.Base64Codec; it hands
// on to commons-codec's Base64.
package com.sd.common.util.codec.binary;

import org.apache.commons.codec.binary.Base64;

public final class Base64Codec {

	private Base64Codec() {
	}

	public static byte[] decode(byte[] data) {
		return Base64.decodeBase64(data);
	}
}
