/*
 * Holds the switches for a key-press vibration. init marks the object uninitialized, and
 * loadSetting reads the system haptic-feedback setting. performHaptic vibrates with mPattern only
 * when both the initialized flag and that setting are on.
 */
package com.quararex.youni.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.provider.Settings;

public final class HapticFeedback { 
	private Vibrator mVibrator;
	private long[] mPattern;
	private boolean mFeedbackEnabled;
	private boolean mInitialized;
	private ContentResolver mResolver;
	
	public final void init(Context context, boolean flag) {
		mInitialized = false;
	}

	public final void loadSetting() {
		if (mInitialized)
			try {
				int i = Settings.System.getInt(mResolver,	Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
				mFeedbackEnabled = i != 0;
			} catch (Resources.NotFoundException notfoundexception) {
				mFeedbackEnabled = false;
			}
	}

	public final void performHaptic() {
		// A repeat index of -1 plays the pattern once without repeating.
		if (mInitialized && mFeedbackEnabled)
			mVibrator.vibrate(mPattern, -1);
	}
}
