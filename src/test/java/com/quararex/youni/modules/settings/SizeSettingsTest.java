/*
 * Checks the size pickers of SettingsUiActivity and SettingsMessageActivity. Each test clicks a
 * size row, then calls choose to pick a list row in the newest dialog and press OK or cancel. It
 * then reads the ui preferences and the row's summary text. For chat font, row 2 stores 22 and
 * shows "Large", and a cancelled choice leaves 22. For image size, an empty store shows "Large
 * (1920x1080)", and row 2 stores 0, shown as "Small (480x320)".
 */
package com.quararex.youni.modules.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsMessageActivity;
import com.quararex.youni.activities.SettingsUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The size pickers of the settings screens: the chosen row's value is stored and shown, cancel keeps the old one. */
@RunWith(RobolectricTestRunner.class)
public class SizeSettingsTest {

	private static void choose(Activity activity, int row, int button) {
		// Works on whichever dialog opened last, so choose must follow the click that opens the
		// picker.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class, null);
		// The row view is built from the adapter and passed with the click, since the dialog's
		// list may not be laid out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The button is found by its label text, which tells OK and cancel apart.
		find(dialog.getWindow().getDecorView(), Button.class, activity.getString(button)).performClick();
	}

	private static String shown(Activity activity, int item) {
		// The summary is the R.id.text child inside the setting's row view.
		return ((TextView) activity.findViewById(item).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void chatFontSizeIsStoredAsTheSizeItself() {
		Activity ui = Robolectric.buildActivity(SettingsUiActivity.class).setup().get();
		assertEquals("Medium", shown(ui, R.id.size));
		ui.findViewById(R.id.size).performClick();
		choose(ui, 2, R.string.alert_dialog_ok);
		assertEquals(22, ActivityStack.getUiPreferences(ui).getInt("chat_size_name", -1));
		assertEquals("Large", shown(ui, R.id.size));

		ui.findViewById(R.id.size).performClick();
		choose(ui, 0, R.string.alert_dialog_cancel);
		assertEquals(22, ActivityStack.getUiPreferences(ui).getInt("chat_size_name", -1));
	}

	@Test
	public void imageSizeStoresTheLevelThatAttachmentsRead() {
		Activity messages = Robolectric.buildActivity(SettingsMessageActivity.class).setup().get();
		// nothing stored: 2, the largest
		assertEquals("Large (1920x1080)", shown(messages, R.id.imagesize));
		messages.findViewById(R.id.imagesize).performClick();
		choose(messages, 2, R.string.alert_dialog_ok);
		assertEquals(0, ActivityStack.getUiPreferences(messages).getInt("image_size_name", -1));
		assertEquals("Small (480x320)", shown(messages, R.id.imagesize));
	}

	private static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first search from the given view. A null text matches on type alone; otherwise the
		// view's text must equal it exactly. That branch casts to TextView, which Button extends.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no view in this subtree matches.
		return null;
	}
}
