package com.quararex.youni.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.modules.settings.SoundPlayerController;

public class PhoneStateReceiver extends BroadcastReceiver {
	private String phoneNumber = null;

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			setIncoming(true);
			intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else {
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			switch (telephonyManager.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				setIncoming(false);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				setIncoming(true);
				SoundPlayerController.stopSoundPlayer(context);
				phoneNumber = intent.getStringExtra("incoming_number");
				AudioPlayer.stopCurrent();
				break;
			default:
				break;
			}
		}
	}

	public static boolean isIncoming() {
		Context context = AppContext.getInstance();
		boolean isIncoming = PreferenceManager.getDefaultSharedPreferences(
				context)
				.getBoolean("phone_state_is_incoming", false);
		if (isIncoming) {
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				isIncoming = false;
				setIncoming(false);
			}
		}
		return isIncoming;
	}

	private static void setIncoming(boolean isIncoming) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(AppContext.getInstance()).edit();
		editor.putBoolean("phone_state_is_incoming", isIncoming);
		editor.commit();
	}
}
