/*
 * Robolectric tests for two small choosers: a country code list that returns the picked country's
 * code and name as its result, and an operator card list whose entry starts a single chat with the
 * number it was given.
 */
package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The small choosers other screens open for a result or an action. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

	/**
	 * The "en" qualifier makes the list show English names, so positions in enNames match the
	 * rows.
	 */
	@Test
	@Config(qualifiers = "en")
	public void countryPickedGoesBackAsCodeAndName() {
		CountryCodeListActivity activity = Robolectric.buildActivity(CountryCodeListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		int japan = -1;
		// The test uses the array index as the list row, so it relies on the list keeping enNames
		// order.
		for (int i = 0; i < CountryCodeListActivity.enNames.length; i++) {
			if ("Japan".equals(CountryCodeListActivity.enNames[i])) {
				japan = i;
			}
		}
		shadowOf(list).performItemClick(japan);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// 81 is Japan's international calling code, handed back as a string.
		assertEquals("81", shadow.getResultIntent().getStringExtra("code"));
		assertEquals("Japan", shadow.getResultIntent().getStringExtra("name"));
	}

	@Test
	public void aCardNumberOpensAChatWithIt() {
		SelectOperatorVcardActivity activity = Robolectric.buildActivity(SelectOperatorVcardActivity.class,
				new Intent().putExtra("number", "10086")).setup().get();
		// Row 1 is the entry that opens a chat with the number from the intent.
		shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(1);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.quararex.youni.chat.send", chat.getAction());
		assertEquals("chat/single", chat.getType());
		assertEquals("10086", chat.getStringExtra("number"));
	}
}
