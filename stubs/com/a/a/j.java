// Stand-in for the obfuscated animation library's ObjectAnimator (NineOldAndroids-like): animates
// a named property of a target ("alpha", "x", "y", "scaleX", "translationY"...), on
// android.animation.ObjectAnimator.
package com.a.a;

import android.animation.ObjectAnimator;

public final class j extends n {

	private j(ObjectAnimator animator) {
		super(animator);
	}

	/** ofFloat(target, propertyName, values) */
	public static j a(Object target, String propertyName, float... values) {
		return new j(ObjectAnimator.ofFloat(target, propertyName, values));
	}

	/** setDuration() */
	public j b(long duration) {
		animator.setDuration(duration);
		return this;
	}
}
