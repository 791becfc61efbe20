// Stand-in for the obfuscated animation library's AnimatorSet (NineOldAndroids-like): plays
// animators together, on android.animation.AnimatorSet.
package com.a.a;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.Collection;

public final class c extends a_2 {
	private final AnimatorSet set = new AnimatorSet();

	public c() {
		bind();
	}

	@Override
	Animator platform() {
		return set;
	}

	/** playTogether(Animator...) */
	public void a(a_2... items) {
		ArrayList<a_2> list = new ArrayList<a_2>();
		for (a_2 item : items) {
			list.add(item);
		}
		a(list);
	}

	/** playTogether(Collection) */
	public void a(Collection<a_2> items) {
		ArrayList<Animator> list = new ArrayList<Animator>();
		for (a_2 item : items) {
			list.add(item.platform());
		}
		set.playTogether(list);
	}

	/** setDuration() */
	public c b(long duration) {
		set.setDuration(duration);
		return this;
	}
}
