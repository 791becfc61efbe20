/*
 * Returns a VelocityTracker's y velocity for a pointer id. The choice between the per-pointer
 * getter and the single-pointer getter is made once, at class load, by SDK level. Callers must
 * call computeCurrentVelocity first, as RefreshableListView does on release.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.os.Build;
import android.view.VelocityTracker;

public final class VelocityTrackerCompat2 {
	public static float getYVelocity(VelocityTracker tracker, int pointerId) {
		return impl.getYVelocity(tracker, pointerId);
	}
	
    interface VelocityImpl {
        float getYVelocity(VelocityTracker tracker, int pointerId);
    }
    
    static final class LegacyVelocityImpl implements VelocityImpl {
        public float getYVelocity(VelocityTracker tracker, int pointerId) {
            // The pointer id is not used here; the result is the tracker's primary-pointer
            // velocity.
            return tracker.getYVelocity();
        }
    }

    static final class HoneycombVelocityImpl implements VelocityImpl {
        @Override
		public float getYVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getYVelocity(pointerId);
        }
    }

    static VelocityImpl impl;
    
    static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new HoneycombVelocityImpl();
        } else {
            impl = new LegacyVelocityImpl();
        }
    }
}
