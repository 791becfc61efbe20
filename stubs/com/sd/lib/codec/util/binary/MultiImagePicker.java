// Stand-in for a Base64 codec the app bundles under the obfuscated name
// com.sd.lib.codec.util.binary.MultiImagePicker. It hands on to commons-codec's Base64.
package com.sd.lib.codec.util.binary;

import org.apache.commons.codec.binary.Base64;

public final class MultiImagePicker {

	private MultiImagePicker() {
	}

	/** Decodes Base64 text given as bytes. */
	public static byte[] decode(byte[] base64) {
		return Base64.decodeBase64(base64);
	}
}
