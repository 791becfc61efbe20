/*
 * Shows day, month and year wheels and reports the picked date to an OnDateChangedListener.
 * setDate fills the month and year wheels and then calls updateDays. updateDays, which the change
 * listener also calls on every wheel change, rebuilds the day wheel for the chosen month and
 * clamps the day so it stays valid. The year index is the year minus 1900, and the month index is
 * the zero-based Calendar month, which is also what the listener receives.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.widget.wheel.OnWheelChangedListener;
import com.quararex.youni.widget.wheel.WheelView;
import com.quararex.youni.widget.wheel.adapter.ArrayWheelAdapter;
import com.quararex.youni.widget.wheel.adapter.NumericWheelAdapter;

import java.util.Calendar;

public class WheelDatePicker extends LinearLayout {

	private Context mContext;

	private WheelView mDayWheel;
	private WheelView mMonthWheel;
	private WheelView mYearWheel;

	private OnDateChangedListener mListener;

	public WheelDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		setLayoutParams(lp);

		View wheelMonth = inflater.inflate(
				R.layout.widget_wheel_date_picker, WheelDatePicker.this,
				true);

		mMonthWheel = (WheelView) wheelMonth.findViewById(R.id.wheel_month);
		mYearWheel = (WheelView) wheelMonth.findViewById(R.id.wheel_year);
		mDayWheel = (WheelView) wheelMonth.findViewById(R.id.wheel_day);

		// One listener is shared by all three wheels, so any change rebuilds the day wheel and
		// notifies the listener.
		OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged() {
				updateDays(mYearWheel, mMonthWheel, mDayWheel);
			}
		};

		mMonthWheel.addChangedListener(changedListener);
		mYearWheel.addChangedListener(changedListener);
		mDayWheel.addChangedListener(changedListener);
	}

	public final void setOnDateChangedListener(OnDateChangedListener listener) {
		mListener = listener;
	}

	/**
	 * month is zero-based as in Calendar, so January arrives as 0.
	 */
	public interface OnDateChangedListener {
		void onDateChanged(int year, int month, int dayOfMonth);
	}

	/**
	 * mCurrentItem records the index of the last row view built; curMonth is only stored.
	 */
	private final class MonthAdapter extends ArrayWheelAdapter<String> {
		int mCurrentItem;
		int mSelectedMonth;

		public MonthAdapter(Context context, String[] items, int curMonth) {
			super(context, items);
			mSelectedMonth = curMonth;
			setTextSize(15);
		}

		@Override
		protected final void configureTextView(TextView textView) {
			super.configureTextView(textView);
			textView.setTextColor(WheelDatePicker.this.getResources()
					.getColor(R.color.black2));
			textView.setPadding(0, 5, 0, 5);
		}

		@Override
		public final View getItemView(int index, View cachedView, ViewGroup parent) {
			mCurrentItem = index;
			return super.getItemView(index, cachedView, parent);
		}
	}

	/**
	 * month is zero-based. Calendar is lenient, so out-of-range values roll over: month 1 with day
	 * 30 becomes 1 or 2 March.
	 */
	public final void setDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);

		int curMonth = calendar.get(Calendar.MONTH);
		String[] monthArray = {"1","2","3","4","5","6","7","8","9","10","11","12"};

		mMonthWheel.setViewAdapter(new MonthAdapter(mContext, monthArray, curMonth));
		mMonthWheel.setCurrentItem(curMonth);

		int curYear = calendar.get(Calendar.YEAR);
		// The year wheel reuses DayAdapter with values from 1900 to ten years past the given year,
		// so index 0 is 1900.
		mYearWheel.setViewAdapter(new DayAdapter(mContext, 1900, curYear + 10, curYear));
		mYearWheel.setCurrentItem(curYear - 1900);

		// Runs before the day is set so the day wheel already has the right length; the given day
		// then replaces the selection made inside updateDays.
		updateDays(mYearWheel, mMonthWheel, mDayWheel);

		mDayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

	}

	/**
	 * Serves both the day wheel and the year wheel; curDay is only stored.
	 */
	private final class DayAdapter extends NumericWheelAdapter {
		int mCurrentItem;
		int mSelectedDay;

		public DayAdapter(Context context, int minValue, int maxValue,
				int curDay) {
			super(context, minValue, maxValue);
			mSelectedDay = curDay;
			setTextSize(15);
		}

		@Override
		protected final void configureTextView(TextView textView) {
			super.configureTextView(textView);
			textView.setTextColor(WheelDatePicker.this.getResources().getColor(
					R.color.black2));
			textView.setPadding(0, 5, 0, 5);
		}

		@Override
		public final View getItemView(int index, View cachedView, ViewGroup parent) {
			mCurrentItem = index;
			return super.getItemView(index, cachedView, parent);
		}
	}

	final void updateDays(WheelView year, WheelView month, WheelView day) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year.getCurrentItem() + 1900);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		// Day 1 keeps the month from being pushed forward by today's day: with today on the 31st,
		// picking February would otherwise roll over to March before the maximum is read.
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		int maxDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A new adapter from 1 to maxDaysInMonth replaces the old one on every call.
		day.setViewAdapter(new DayAdapter(mContext, 1, maxDaysInMonth, calendar
				.get(Calendar.DAY_OF_MONTH) - 1));

		// Keeps the old day unless the month is shorter: day 31 moving to a 30-day month becomes
		// 30.
		int selectedDay = Math.min(maxDaysInMonth, day.getCurrentItem() + 1);
		day.selectItem(selectedDay - 1, true);

		if (mListener != null) {
			// Reports the year, the zero-based month and the one-based, clamped day.
			mListener.onDateChanged(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), selectedDay);
		}
	}

}
