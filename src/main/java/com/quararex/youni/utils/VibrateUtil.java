package com.quararex.youni.utils;

import android.content.Context;
import android.os.Vibrator;

import com.quararex.youni.AppContext;

import java.util.Arrays;

/**
 * The vibration of a new message, as the vibrate_name setting asks it: 0 vibrates, any other
 * value is silent. A brief one is a single short pulse, else the notification pattern: as many
 * pulses as the vibrator_num setting (2 by default).
 */
public final class VibrateUtil {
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
			long[] pattern = new long[2 * Integer.valueOf(AppContext.getPreference("vibrator_num", String.valueOf(2)))];
			Arrays.fill(pattern, 1, pattern.length, 250);
			vibrator.vibrate(pattern, -1);
		}
	}
}
