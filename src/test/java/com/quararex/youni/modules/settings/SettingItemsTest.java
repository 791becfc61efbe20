package com.quararex.youni.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The switch rows of the settings screens and where they keep their state. */
@RunWith(RobolectricTestRunner.class)
public class SettingItemsTest {

	private static SettingsItemView row(Activity activity, String title) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.item1Title, title)
				.addAttribute(R.attr.item5TextMode, "false")
				.build();
		return new SettingsItemView(activity, attrs);
	}

	@Test
	public void popupSwitchIsStoredInverted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsItemView view = row(activity, "Popup");
		assertEquals("Popup", ((TextView) view.findViewById(R.id.title)).getText().toString());
		CheckBox check = (CheckBox) view.findViewById(R.id.check);

		// Nothing stored yet: 1, which shows unchecked.
		PopupSettingItem popup = new PopupSettingItem(view);
		assertEquals(View.VISIBLE, check.getVisibility());
		assertFalse(check.isChecked());
		assertEquals("1", AppContext.getPreference("popup_name", null));

		popup.toggle();
		assertTrue(check.isChecked());
		assertEquals("0", AppContext.getPreference("popup_name", null));

		// A new row reads the stored state back.
		SettingsItemView again = row(activity, "Popup");
		new PopupSettingItem(again);
		assertTrue(((CheckBox) again.findViewById(R.id.check)).isChecked());
	}

	@Test
	public void plainAndToggleSwitchesStoreOppositeValues() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwitchSettingItem plain = new SwitchSettingItem(row(activity, "A"), "switch_setting", 0);
		// stored 0 means checked for a plain switch
		assertTrue(plain.isItemEnabled());
		plain.setChecked(false);
		assertEquals(1, ActivityStack.getUiPreferences(activity).getInt("switch_setting", -1));

		// A toggle starts from 0, unchecked, whatever default it is given, and keeps its state
		// in the application's own store.
		ToggleSettingItem toggle = new ToggleSettingItem(row(activity, "B"), "toggle_setting", 1, false);
		assertFalse(toggle.isItemEnabled());
		toggle.toggle();
		assertEquals("1", AppContext.getPreference("toggle_setting", null));
		assertEquals(-1, ActivityStack.getUiPreferences(activity).getInt("toggle_setting", -1));
		assertTrue(toggle.isChecked());

		// A value changed elsewhere shows after refresh.
		AppContext.putPreference("toggle_setting", "0");
		toggle.refresh();
		assertFalse(toggle.isItemEnabled());
	}
}
