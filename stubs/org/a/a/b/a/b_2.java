// Stand-in for the obfuscated ToStringBuilder of a repackaged commons-lang (org.a.a.b.a.b_2):
// a(object, style) is reflectionToString; it hands on to commons-lang3.
package org.a.a.b.a;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class b_2 {

	private b_2() {
	}

	public static String a(Object object, c style) {
		return ToStringBuilder.reflectionToString(object, style.style);
	}
}
