/*
 * Opens WkAccessDialog with a style extra and checks what follows. Style 1 shows a dialog whose
 * cancel button ends the activity and stores today's date as yyyyMMdd under last_date_key in the
 * wk_setting preferences. Style 7 makes the activity finish at once.
 */
package com.quararex.youni.modules.wifi;

import com.quararex.youni.utils.ViewTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The free Wi-Fi prompt: cancelling records today so the hotspot notice stays quiet until tomorrow. */
@RunWith(RobolectricTestRunner.class)
public class WkAccessDialogTest {

	@Test
	public void cancelRecordsTodayAndCloses() {
		WkAccessDialog activity = Robolectric.buildActivity(WkAccessDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), WkAccessDialog.class).putExtra("style", 1)).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Finds the button by its text anywhere in the dialog's decor view; the result is null
		// when no view has that text.
		View cancel = ViewTexts.find(dialog.getWindow().getDecorView(), "\u53d6\u6d88");
		assertNotNull(cancel);
		cancel.performClick();

		assertTrue(activity.isFinishing());
		// Built with the same yyyyMMdd pattern the stored value is compared against.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(today, PreferencesHelper.getPreferencesNamed(activity, "wk_setting").getString("last_date_key", ""));
	}

	@Test
	public void unknownStyleClosesAtOnce() {
		WkAccessDialog activity = Robolectric.buildActivity(WkAccessDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), WkAccessDialog.class).putExtra("style", 7)).setup().get();
		assertTrue(activity.isFinishing());
	}
}
