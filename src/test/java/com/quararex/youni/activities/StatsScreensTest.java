package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.stat.StatsFragment;
import com.quararex.youni.providers.MsContracts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The savings statistics: this month's counts from the statistics table, and the share text chosen by the amount saved. */
@RunWith(RobolectricTestRunner.class)
public class StatsScreensTest {

	/** The app keeps these in a store that outlives a test: later tests start without them. */
	@After
	public void forgetSettings() {
		for (String key : new String[] { "stats_msg" }) {
			AppContext.removePreference(key);
		}
	}

	@Test
	public void statsShowThisMonthsSmsAndYouniCounts() {
		ContentValues month = new ContentValues();
		month.put("y_m", new SimpleDateFormat("yyyy-MM").format(new Date()));
		month.put("type", 0);
		month.put("a_m_c", 12);
		month.put("y_m_c", 10);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MsContracts.MsTable.uri, month);

		// the advanced settings' last entry
		SettingsAdvancedActivity advanced = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
		advanced.onItemClick(null, null, 5, 5);
		Intent next = shadowOf(advanced).getNextStartedActivity();
		StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		StatsFragment fragment = (StatsFragment) stats.getSupportFragmentManager()
				.findFragmentByTag(StatsFragment.class.getSimpleName());
		String text = texts(fragment.getView());
		// 12 sent, 10 of them through youni: 2 went out as SMS
		assertTrue(text, text.contains(stats.getString(R.string.stats_sms_label) + ": 2\n"
				+ stats.getString(R.string.stats_youni_label) + ": 10"));
	}

	@Test
	public void shareTextFollowsTheServersScopesElseTheLocalTable() {
		// the tips the server sent: 10 to 50 saved, and 50 up
		AppContext.putPreference("stats_msg", "{\"body\":[{\"scope\":\"0\",\"value\":\"nothing\"},"
				+ "{\"scope\":\"10-50\",\"value\":\"a few\"},{\"scope\":\"50\",\"value\":\"plenty\"}]}");
		assertEquals("a few", shared(12f));
		assertEquals("plenty", shared(50f));
		assertEquals("nothing", shared(0f));

		// without tips the local table: 5 to 10 is the fourth band
		AppContext.putPreference("stats_msg", "");
		String[] bands = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.stats_money_describe_table);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.statsContentPart) + bands[3], shared(7f));
		// 50 to 100, the last band
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.statsContentPart) + bands[5], shared(60f));
	}

	@Test
	public void billShareLooksUpTheStatistics() {
		StatsShareActivity activity = Robolectric.buildActivity(StatsShareActivity.class,
				new Intent().putExtra("type", 1)).setup().get();
		activity.findViewById(R.id.weiboButton).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatsMessageActivity.class.getName(), next.getComponent().getClassName());
		StatsMessageActivity stats = Robolectric.buildActivity(StatsMessageActivity.class, next).setup().get();
		assertTrue(stats.getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getSimpleName()) != null);
	}

	/** Opens the share screen for an amount, presses share and returns the text its dialog offers. */
	private static String shared(float money) {
		StatsShareActivity activity = Robolectric.buildActivity(StatsShareActivity.class,
				new Intent().putExtra("money", money)).setup().get();
		activity.findViewById(R.id.weiboButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
