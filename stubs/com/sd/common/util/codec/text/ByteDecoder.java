// Stand-in for com.sd.common.util.codec.text.ByteDecoder, an outside codec library: only the
// member the app calls, decode(byte[]) turning Base64 text into its bytes, handed on to
// commons-codec.
package com.sd.common.util.codec.text;

import org.apache.commons.codec.binary.Base64;

public class ByteDecoder {

	public static byte[] decode(byte[] data) {
		return Base64.decodeBase64(data);
	}
}
