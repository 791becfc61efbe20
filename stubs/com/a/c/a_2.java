// Stand-in for the obfuscated animation library's view helper (NineOldAndroids-like ViewHelper,
// com.a.c.a_2): reads and sets a view's animated properties through the platform View.
package com.a.c;

import android.view.View;

public final class a_2 {

	private a_2() {
	}

	/** getY(view) */
	public static float a(View view) {
		return view.getY();
	}

	/** setY(view, y) */
	public static void b(View view, float y) {
		view.setY(y);
	}

	/** setAlpha(view, alpha) */
	public static void a(View view, float alpha) {
		view.setAlpha(alpha);
	}
}
