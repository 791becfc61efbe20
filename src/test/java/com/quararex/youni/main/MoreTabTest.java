package com.quararex.youni.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab: each entry opens its screen, and the screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		YouniActivity main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 3)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		int[] entries = { R.id.settings_ui, R.id.settings_remind, R.id.settings_advanced, R.id.backup, R.id.about };
		for (int id : entries) {
			main.findViewById(id).performClick();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println("T5 " + next);
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
	}
}
