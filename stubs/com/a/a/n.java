// Stand-in for the obfuscated animation library's ValueAnimator (NineOldAndroids-like): animates
// numbers over time, on android.animation.ValueAnimator.
package com.a.a;

import android.animation.Animator;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public class n extends a_2 {

	/** Update listener, called on every animation frame. */
	public interface b_2 {
		void a(n animation);
	}

	final ValueAnimator animator;
	private final ArrayList<b_2> updateListeners = new ArrayList<b_2>();

	n(ValueAnimator animator) {
		this.animator = animator;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				for (b_2 l : new ArrayList<b_2>(updateListeners)) {
					l.a(n.this);
				}
			}
		});
		bind();
	}

	@Override
	Animator platform() {
		return animator;
	}

	/** ofFloat() */
	public static n b(float... values) {
		return new n(ValueAnimator.ofFloat(values));
	}

	/** ofInt() */
	public static n b(int... values) {
		return new n(ValueAnimator.ofInt(values));
	}

	/** setFrameDelay() */
	public static void e(long frameDelay) {
		ValueAnimator.setFrameDelay(frameDelay);
	}

	/** setIntValues() */
	public void a(int... values) {
		animator.setIntValues(values);
	}

	/** setDuration() */
	public n c(long duration) {
		animator.setDuration(duration);
		return this;
	}

	/** end() */
	public void c() {
		animator.end();
	}

	/** setStartDelay() */
	public void d(long delay) {
		animator.setStartDelay(delay);
	}

	/** getAnimatedValue() */
	public Object g() {
		return animator.getAnimatedValue();
	}

	/** addUpdateListener() */
	public void a(b_2 listener) {
		updateListeners.add(listener);
	}
}
