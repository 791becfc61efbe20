// Stand-in for the obfuscated animation library (a NineOldAndroids-like Animator) that the app
// bundles as com.a.a.a: the base of every animator, with its listener interface. It runs on
// android.animation.
package com.a.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class a_2 {

	/** Animation listener: a(a_2) on start, b(a_2) on end, a() on cancel. */
	public interface a_3 {
		void a(a_2 animation);

		void b(a_2 animation);

		void a();
	}

	final ArrayList<a_3> listeners = new ArrayList<a_3>();

	a_2() {
	}

	/** The android.animation animator doing the work. */
	abstract Animator platform();

	final void bind() {
		platform().addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				for (a_3 l : new ArrayList<a_3>(listeners)) {
					l.a(a_2.this);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				for (a_3 l : new ArrayList<a_3>(listeners)) {
					l.b(a_2.this);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				for (a_3 l : new ArrayList<a_3>(listeners)) {
					l.a();
				}
			}
		});
	}

	/** start() */
	public void a() {
		platform().start();
	}

	/** cancel() */
	public void b() {
		platform().cancel();
	}

	/** addListener() */
	public void a(a_3 listener) {
		listeners.add(listener);
	}

	/** setInterpolator() */
	public void a(Interpolator interpolator) {
		platform().setInterpolator(interpolator);
	}

	/** isRunning() */
	public boolean h() {
		return platform().isRunning();
	}
}
