package com.quararex.youni.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * The vibration of a new message, as the vibrate_name setting asks it: 0 vibrates, any other
 * value is silent. A brief one is a single short pulse, else the notification pattern.
 */
public final class VibrateUtil {
	private static final long[] PATTERN = { 0, 250, 250, 250 };
	private final Context context;

	public VibrateUtil(Context context) {
		this.context = context;
	}

	public void vibrate(int setting, boolean brief) {
		if (setting != 0) {
			return;
		}
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		if (brief) {
			vibrator.vibrate(100);
		} else {
			vibrator.vibrate(PATTERN, -1);
		}
	}
}
