// Stand-in for the obfuscated digest helper of an outside codec library (org.a.a.a.b.a_2): only
// the member the app calls, a(String) giving the lower-case hex MD5 of the text, handed on to
// commons-codec.
package org.a.a.a.b;

import org.apache.commons.codec.digest.DigestUtils;

public class a_2 {

	public static String a(String text) {
		return DigestUtils.md5Hex(text);
	}
}
