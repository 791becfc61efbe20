/*
 * Drives PickDateAndTimeActivity through its wheels in two ways. It is opened with a birthday in
 * date-only, no-limit mode, and it is opened for result by ChatHelper for a timed send. The tests
 * read the picked time back from the result intent under the same "set_at_time_data" key the
 * picker was opened with. Opened with a past time and neither extra, the picker must refuse the
 * pick with a toast and stay open.
 */
package com.quararex.youni.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.quararex.youni.R;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The wheels of the date and time picker: turning the month keeps the day inside the month; the time wheels set a send time, and a past one is refused. */
@RunWith(RobolectricTestRunner.class)
public class DateWheelsTest {

	@Test
	public void monthWheelClampsTheDayAndThePickIsReturned() {
		// clear() zeroes every field, so the millis are exactly midnight of 31 January 1990 in the
		// default zone.
		Calendar birthday = Calendar.getInstance();
		birthday.clear();
		birthday.set(1990, Calendar.JANUARY, 31);
		// as the personal page's birthday row opens it
		Activity picker = Robolectric.buildActivity(PickDateAndTimeActivity.class, new Intent()
				.putExtra("set_at_time_data", birthday.getTimeInMillis()).putExtra("pick_date_only", true)
				.putExtra("pick_no_limit", true)).setup().get();
		WheelView month = (WheelView) picker.findViewById(R.id.wheel_month);
		WheelView day = (WheelView) picker.findViewById(R.id.wheel_day);
		WheelView year = (WheelView) picker.findViewById(R.id.wheel_year);
		// Wheel items count from zero: the 31st is item 30, and 1990 sits at item 90.
		assertEquals(30, day.getCurrentItem());
		assertEquals(90, year.getCurrentItem());

		// The month wheel uses Calendar's zero-based months, so FEBRUARY is item 1.
		month.setCurrentItem(Calendar.FEBRUARY);
		// 1990 is no leap year: the 31st becomes the 28th
		assertEquals(27, day.getCurrentItem());
		// The button text shows the month one-based (2), while the wheel holds item 1.
		assertEquals(picker.getString(R.string.format_pick_date, 1990, 2, 28),
				((Button) picker.findViewById(R.id.btn_pick_date)).getText().toString());

		picker.findViewById(R.id.pick_ok).performClick();
		Calendar picked = Calendar.getInstance();
		// A missing extra would read as 0, which is 1970 and fails the year check.
		picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("set_at_time_data", 0));
		assertEquals(1990, picked.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
		assertEquals(28, picked.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void timeWheelsSetTheSendTimeAndAPastTimeIsRefused() {
		// Tomorrow at 10:00 is always in the future; the seconds keep their current value.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		// as the chat screen's timed send opens it
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		ChatHelper.openDateTimePicker(chat, tomorrow.getTimeInMillis());
		// The intent ChatHelper starts for a result is the one the picker is built from, so it
		// opens exactly as the chat screen opens it.
		Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(PickDateAndTimeActivity.class, open).setup().get();
		((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(15);
		// Hour items start at 0, so item 15 is 15:00; the minute stays 0.
		assertEquals(picker.getString(R.string.format_pick_time, 15, 0),
				((Button) picker.findViewById(R.id.btn_pick_time)).getText().toString());
		picker.findViewById(R.id.pick_ok).performClick();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("set_at_time_data", 0));
		// Changing only the hour keeps tomorrow's date.
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), picked.get(Calendar.DAY_OF_MONTH));
		assertEquals(15, picked.get(Calendar.HOUR_OF_DAY));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// There is no pick_date_only and no pick_no_limit extra, so the past-time check applies.
		Activity late = Robolectric.buildActivity(PickDateAndTimeActivity.class,
				new Intent().putExtra("set_at_time_data", yesterday.getTimeInMillis())).setup().get();
		late.findViewById(R.id.pick_ok).performClick();
		assertEquals(late.getString(R.string.error_pick_early), ShadowToast.getTextOfLatestToast());
		// After a refused pick the activity is not finished.
		assertFalse(late.isFinishing());
	}
}
