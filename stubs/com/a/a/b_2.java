// Stand-in for the obfuscated animation library's listener adapter (NineOldAndroids-like
// AnimatorListenerAdapter): every callback of a_2.a_3 does nothing until overridden.
package com.a.a;

public abstract class b_2 implements a_2.a_3 {

	@Override
	public void a(a_2 animation) {
	}

	@Override
	public void b(a_2 animation) {
	}

	@Override
	public void a() {
	}
}
