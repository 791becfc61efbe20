package com.quararex.youni.util;

import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric empties the main looper after each test, but NineOldAndroids keeps the animations it
 * runs in static lists: one that a test leaves running would wait for a frame that never comes, and
 * so would every animation started after it. Robolectric calls this after each test (it is listed in
 * META-INF/services), so NineOldAndroids starts each test with no animation, as the framework's
 * animators do.
 */
public final class AnimationStateReset implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		ValueAnimator.clearAllAnimations();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
