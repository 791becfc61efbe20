// Stand-in for the obfuscated ToStringStyle of a repackaged commons-lang (org.a.a.b.a.c); it
// hands on to commons-lang3's ToStringStyle.
package org.a.a.b.a;

import org.apache.commons.lang3.builder.ToStringStyle;

public final class c {
	/** The short prefix style: ClassName[field=value,...]. */
	public static final c d_3 = new c(ToStringStyle.SHORT_PREFIX_STYLE);

	final ToStringStyle style;

	private c(ToStringStyle style) {
		this.style = style;
	}
}
