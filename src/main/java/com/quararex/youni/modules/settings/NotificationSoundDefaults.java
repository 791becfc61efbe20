/*
 * Seeds notification preferences. The sound type, URI and title are written only when absent. When
 * "preview_name" is unset, it is derived once from the notify and popup switches and their preview
 * values.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;

public final class NotificationSoundDefaults {

	/**
	 * Position 1 of FONT_SIZES, which is 16.
	 */
	public static final int DEFAULT_CHAT_SIZE = ChatSizeSettingItem.FONT_SIZES[1];

	public static void initNotificationDefaults(Context context) {
		SharedPreferences sp = PreferencesHelper.getUiPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		// default ringtone
		String title = context.getString(R.string.ringtone_default);
		// Falls back to the system default notification URI when no actual default is set. The
		// title keeps the ringtone_default string unless a ringtone title can be read.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
		if (uri == null) {
			uri = Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		if (uri != null) { //get title
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                try {
                    title = ringtone.getTitle(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

			putIfAbsent("sound_type_name", String.valueOf(1));
			putIfAbsent("sound_uri_name", uri.toString());
			// The title is staged on the UI preferences editor and is saved only by the commit at
			// the end.
			if (!sp.contains("sound_title_name")) {
				editor.putString("sound_title_name", title);
			}
		}
		
		// derive the preview setting from the older notify/popup preview settings
		if (AppContext.getPreference("preview_name", null) == null) {
			// A stored 0 means the switch is on, as SwitchSettingItem encodes it. Both on: preview
			// is 1 only when both preview values are non-zero. Only notify on: notify_preview is
			// copied. Only popup on: popup_preview is used. Both off: same rule as both on.
			// Example: notify_name "0", popup_name "1" and notify_preview "1" give preview_name
			// "1".
			if (Integer.valueOf(AppContext.getPreference("notify_name", String.valueOf(0))) == 0) {
				boolean notifyPreviewIsZero = (Integer.valueOf(AppContext.getPreference("notify_preview", String.valueOf(0))) == 0);
				if (Integer.valueOf(AppContext.getPreference("popup_name", String.valueOf(1))) == 0) {
					// popup_preview is read as an int from the UI preferences, unlike the string
					// values read through AppContext.
					boolean popupPreviewIsZero = (sp.getInt("popup_preview", 0) == 0);
					if (!notifyPreviewIsZero && !popupPreviewIsZero) {
						AppContext.putPreference("preview_name", String.valueOf(1));
					} else {
						AppContext.putPreference("preview_name", String.valueOf(0));
					}
				} else if (notifyPreviewIsZero) {
					// Both branches copy notify_preview. The differing fallbacks matter only when
					// the key is absent, and this branch covers that case with 0.
					AppContext.putPreference("preview_name", AppContext.getPreference("notify_preview", String.valueOf(0)));
				} else {
					AppContext.putPreference("preview_name", AppContext.getPreference("notify_preview", String.valueOf(1)));
				}
			} else if (Integer.valueOf(AppContext.getPreference("popup_name", String.valueOf(1))) == 0) {
				if (sp.getInt("popup_preview", 0) == 0) {
					AppContext.putPreference("preview_name", String.valueOf(0));
				} else {
					AppContext.putPreference("preview_name", String.valueOf(sp.getInt("popup_preview", 1)));
				}
			} else {
				boolean notifyPreviewIsZero = (Integer.valueOf(AppContext.getPreference("notify_preview", String.valueOf(0))) == 0);
				boolean popupPreviewIsZero = (sp.getInt("popup_preview", 0) == 0);
				if (!notifyPreviewIsZero && !popupPreviewIsZero) {
					AppContext.putPreference("preview_name", String.valueOf(1));
				} else {
					AppContext.putPreference("preview_name", String.valueOf(0));
				}
			}
		}
		// Commits what was staged on the editor, which is only the sound title.
		editor.commit();
	}

	private static void putIfAbsent(String key, String value) {
		if (AppContext.getPreference(key, null) == null) {
			AppContext.putPreference(key, value);
		}
	}
}
