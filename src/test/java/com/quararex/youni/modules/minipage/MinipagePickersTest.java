/*
 * Robolectric tests of the two pickers the personal page uses. LocationActivity lists the regions
 * from R.array.locations; a region with districts opens a second LocationActivity that forwards
 * its result, and a pick returns the text plus the caller's view_id. MenuActivity builds its
 * buttons in code from menu_items, with an optional message above and a cancel button below, and
 * returns the index picked. list and indexOf are helpers that make list rows exist and locate a
 * region in the raw array.
 */
package com.quararex.youni.modules.minipage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The pickers the personal page opens: the region list and the choice menu. */
@RunWith(RobolectricTestRunner.class)
public class MinipagePickersTest {

	/**
	 * A list under test has no laid-out children; measuring and laying it out 480 by 4000 creates
	 * enough rows for getChildAt at the positions used here.
	 */
	private static ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.location_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/**
	 * Returns the first entry starting with the prefix, and fails with the prefix as its message
	 * when none does.
	 */
	private static int indexOf(String[] items, String prefix) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].startsWith(prefix)) {
				return i;
			}
		}
		throw new AssertionError(prefix);
	}

	@Test
	public void regionThenDistrictGoesBackToTheCaller() {
		Activity top = Robolectric.buildActivity(LocationActivity.class,
				new Intent().putExtra("minipage_location_title", true).putExtra("view_id", 13)).setup().get();
		assertEquals(top.getString(R.string.minipage_location_title),
				((TextView) top.findViewById(R.id.textview_title)).getText().toString());
		String[] locations = top.getResources().getStringArray(R.array.locations);
		int beijing = indexOf(locations, "北京:");
		ListView regions = list(top);
		assertEquals(locations.length, regions.getCount());
		// The array entry starts with "北京:" while the list shows "北京", so each row shows the part
		// of its entry before the colon.
		assertEquals("北京", regions.getItemAtPosition(beijing));

		regions.performItemClick(regions.getChildAt(beijing), beijing, beijing);
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(beijing, next.getIntExtra("position", -1));
		// FLAG_ACTIVITY_FORWARD_RESULT lets the district screen's result go straight back to this
		// screen's caller.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

		Activity districts = Robolectric.buildActivity(LocationActivity.class, next).setup().get();
		ListView subs = list(districts);
		assertEquals("海淀区", subs.getItemAtPosition(3));
		subs.performItemClick(subs.getChildAt(3), 3, 3);
		ShadowActivity shadow = shadowOf(districts);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result text joins region and district with one space.
		assertEquals("北京 海淀区", shadow.getResultIntent().getStringExtra("text"));
		assertEquals(13, shadow.getResultIntent().getIntExtra("view_id", -1));
	}

	@Test
	public void regionWithoutDistrictsAndOverseasCountries() {
		// With no extras the title falls back to the hometown one.
		Activity top = Robolectric.buildActivity(LocationActivity.class).setup().get();
		assertEquals(top.getString(R.string.minipage_hometown_title),
				((TextView) top.findViewById(R.id.textview_title)).getText().toString());
		String[] locations = top.getResources().getStringArray(R.array.locations);
		int hongKong = indexOf(locations, "香港:");
		ListView regions = list(top);
		// A region with no districts returns its result from the first screen, without opening a
		// second.
		regions.performItemClick(regions.getChildAt(hongKong), hongKong, hongKong);
		assertEquals("香港", shadowOf(top).getResultIntent().getStringExtra("text"));

		// The last region gives the country alone.
		int last = locations.length - 1;
		Activity countries = Robolectric.buildActivity(LocationActivity.class,
				new Intent().putExtra("position", last)).setup().get();
		ListView subs = list(countries);
		subs.performItemClick(subs.getChildAt(0), 0, 0);
		// The result text is the chosen country's row text alone.
		assertEquals(subs.getItemAtPosition(0), shadowOf(countries).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void menuReturnsTheChosenIndexOrCancels() {
		Intent intent = new Intent().putExtra("menu_items", new String[] { "Male", "Female", "Secret" })
				.putExtra("menu_msg", "Sex");
		Activity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		// The content view's first child is the layout MenuActivity builds in code.
		LinearLayout root = (LinearLayout) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Sex", ((TextView) root.getChildAt(0)).getText().toString());
		// message, three choices and cancel
		assertEquals(5, root.getChildCount());
		((Button) root.getChildAt(2)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertEquals(1, shadowOf(menu).getResultIntent().getIntExtra("menu_id", -1));

		Activity noCancel = Robolectric.buildActivity(MenuActivity.class,
				new Intent().putExtra("menu_items", new String[] { "A" }).putExtra("menu_show_cancel", false)).setup().get();
		LinearLayout root2 = (LinearLayout) ((android.view.ViewGroup) noCancel.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, root2.getChildCount());

		Activity cancelled = Robolectric.buildActivity(MenuActivity.class,
				new Intent().putExtra("menu_items", new String[] { "A" })).setup().get();
		LinearLayout root3 = (LinearLayout) ((android.view.ViewGroup) cancelled.findViewById(android.R.id.content)).getChildAt(0);
		((Button) root3.getChildAt(1)).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}
}
