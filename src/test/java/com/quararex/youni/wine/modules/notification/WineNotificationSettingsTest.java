/*
 * Tests the wine notification settings screen, whose switches are stored as one JSON string
 * preference and read back through NotificationHelper. One test starts from an empty object, flips
 * two switches and leaves by the back button. It then checks both the stored JSON and a freshly
 * built screen. The other starts from text that is not JSON and checks the defaults, and that the
 * master switch hides the friends' section.
 */
package com.quararex.youni.wine.modules.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.wine.activity.WineNotificationSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The wine notice switches, kept as one JSON preference that the notice dispatch reads. */
@RunWith(RobolectricTestRunner.class)
public class WineNotificationSettingsTest {

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	@Test
	public void switchesAreKeptWhenTheScreenCloses() throws Exception {
		// With an empty object the screen falls back to its switch states, so the two clicks below
		// turn like on and comment off.
		AppContext.putPreference("wine_notification_settings", "{}");
		ActivityController<WineNotificationSettingsActivity> c = Robolectric.buildActivity(WineNotificationSettingsActivity.class).setup();
		Activity settings = c.get();
		settings.findViewById(R.id.wine_settings_checkbox_like).performClick();
		settings.findViewById(R.id.wine_settings_checkbox_comment).performClick();
		settings.findViewById(R.id.back).performClick();
		assertTrue(settings.isFinishing());
		// The controller runs through pause, stop and destroy before the preference is read, so
		// anything the screen saves while closing is included.
		c.pause().stop().destroy();
		JSONObject stored = new JSONObject(NotificationHelper.getNotificationSettings());
		assertTrue(stored.getBoolean("wineEnableLikeNotify"));
		assertFalse(stored.getBoolean("wineEnableCommentNotify"));

		// A new screen built from the stored JSON must show the same two states.
		Activity again = Robolectric.buildActivity(WineNotificationSettingsActivity.class).setup().get();
		assertTrue(checked(again, R.id.wine_settings_checkbox_like));
		assertFalse(checked(again, R.id.wine_settings_checkbox_comment));
	}

	@Test
	public void unreadableSettingsTakeTheDefaultsAndTheMasterSwitchHidesFriends() throws Exception {
		AppContext.putPreference("wine_notification_settings", "not json");
		ActivityController<WineNotificationSettingsActivity> c = Robolectric.buildActivity(WineNotificationSettingsActivity.class).setup();
		Activity settings = c.get();
		// comments and the notices as a whole are on by default, the rest off
		assertTrue(checked(settings, R.id.wine_settings_checkbox_comment));
		assertFalse(checked(settings, R.id.wine_settings_checkbox_like));
		assertFalse(checked(settings, R.id.wine_settings_checkbox_friend_sub_publish));
		View friends = settings.findViewById(R.id.wine_settings_friend_sub_layout);
		assertEquals(View.VISIBLE, friends.getVisibility());
		// Turning the master switch off hides the friends' sub-section at once, and closing the
		// screen stores it as wineEnableNotification false.
		settings.findViewById(R.id.wine_settings_checkbox_enable_notification).performClick();
		assertEquals(View.GONE, friends.getVisibility());
		c.pause().stop().destroy();
		assertFalse(new JSONObject(NotificationHelper.getNotificationSettings()).getBoolean("wineEnableNotification"));
	}
}
