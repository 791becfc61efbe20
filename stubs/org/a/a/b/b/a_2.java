// Stand-in for the obfuscated ExceptionUtils of a repackaged commons-lang (org.a.a.b.b.a_2):
// a(throwable, type) is indexOfThrowable; it hands on to commons-lang3.
package org.a.a.b.b;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class a_2 {

	private a_2() {
	}

	/** The index of the first throwable of the given type in the cause chain, or -1. */
	public static int a(Throwable throwable, Class<? extends Throwable> type) {
		return ExceptionUtils.indexOfThrowable(throwable, type);
	}
}
