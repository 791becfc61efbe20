package com.quararex.youni.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.quararex.youni.R;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The date wheels of the date picker: turning the month keeps the day inside the month. */
@RunWith(RobolectricTestRunner.class)
public class DateWheelsTest {

	@Test
	public void monthWheelClampsTheDayAndThePickIsReturned() {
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
		assertEquals(30, day.getCurrentItem());
		assertEquals(90, year.getCurrentItem());

		month.setCurrentItem(Calendar.FEBRUARY);
		// 1990 is no leap year: the 31st becomes the 28th
		assertEquals(27, day.getCurrentItem());
		assertEquals(picker.getString(R.string.format_pick_date, 1990, 2, 28),
				((Button) picker.findViewById(R.id.btn_pick_date)).getText().toString());

		picker.findViewById(R.id.pick_ok).performClick();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("set_at_time_data", 0));
		assertEquals(1990, picked.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
		assertEquals(28, picked.get(Calendar.DAY_OF_MONTH));
	}
}
