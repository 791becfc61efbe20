/*
 * Lets the user pick an hour and a minute on two wheels that start at the current time; only the
 * minute wheel is cyclic. Any change on either wheel sends both current indices, which equal the
 * hour and the minute, to the OnTimeChangedListener. Tapping a row selects it, and a shared scroll
 * listener sets mScrolling while either wheel scrolls.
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
import com.quararex.youni.widget.wheel.OnWheelClickedListener;
import com.quararex.youni.widget.wheel.OnWheelScrollListener;
import com.quararex.youni.widget.wheel.WheelView;
import com.quararex.youni.widget.wheel.adapter.NumericWheelAdapter;

import java.util.Calendar;

public class WheelTimePicker extends LinearLayout {

	private boolean mSyncing = false;
	private boolean mScrolling = false;
	
	private Context mContext;

	private WheelView mHourWheel;
	private WheelView mMinuteWheel;

	private OnTimeChangedListener mListener;

	public WheelTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(lp);
		
		View wheelTime = inflater.inflate(
				R.layout.widget_wheel_time_picker, WheelTimePicker.this, true);

		Calendar calendar = Calendar.getInstance();
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);

		mHourWheel = (WheelView) wheelTime.findViewById(R.id.hour);
		// The hour wheel is not cyclic, so it stops at 0 and 23.
		mHourWheel.setViewAdapter(new TimeAdapter(mContext, 0, 23, curHour));

		mMinuteWheel = (WheelView) wheelTime.findViewById(R.id.mins);
		// Passes "%02d" as the label format, a pattern that pads to two digits, so 5 would read
		// 05.
		mMinuteWheel.setViewAdapter(new TimeAdapter(mContext, 0, 59, "%02d", curMinute));
		mMinuteWheel.setCyclic(true);

		// Set before the time listener is added, so the initial time is not reported.
		mHourWheel.setCurrentItem(curHour);
		mMinuteWheel.setCurrentItem(curMinute);

		// Each wheel only gains an empty change listener here.
		clearChangeListener(mHourWheel);
		clearChangeListener(mMinuteWheel);

		OnWheelChangedListener changeListener = new OnWheelChangedListener() {

			public final void onChanged() {
				if (!mScrolling) {
					mSyncing = true;
					mSyncing = false;
				}
				if (mListener != null) {
					// Both values are sent on every change either wheel reports.
					mListener.onTimeChanged(mHourWheel.getCurrentItem(),
							mMinuteWheel.getCurrentItem());
				}
			}
		};

		mHourWheel.addChangedListener(changeListener);
		mMinuteWheel.addChangedListener(changeListener);

		OnWheelClickedListener valueListener = new OnWheelClickedListener() {

			public final void onItemClicked(WheelView wheel, int value) {
				wheel.selectItem(value, true);
			}
		};

		mHourWheel.addClickedListener(valueListener);
		mMinuteWheel.addClickedListener(valueListener);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

			public final void onScrollingStarted() {
				mScrolling = true;
			}

			public final void onScrollingFinished() {
				mScrolling = false;
				mSyncing = true;
				mSyncing = false;
			}
		};

		mHourWheel.addScrollListener(scrollListener);
		mMinuteWheel.addScrollListener(scrollListener);
	}

	/**
	 * i is the hour index 0 to 23 and j the minute index 0 to 59; each equals the value shown.
	 */
	public final void setTime(int i, int j) {
		mHourWheel.setCurrentItem(i);
		mMinuteWheel.setCurrentItem(j);
	}

	public final void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mListener = listener;
	}

	public interface OnTimeChangedListener {
		void onTimeChanged(int hour, int minute);
	}

	/**
	 * Both constructors ignore minValue and maxValue: the first always builds 0 to 23, and the
	 * second always builds 0 to 59 with the given format. curValue is only stored.
	 */
	private final class TimeAdapter extends NumericWheelAdapter {

		int mCurrentItem;
		int mSelectedValue;

		public TimeAdapter(Context context, int minValue, int maxValue, int curValue) {
			super(context, 0, 23);
			mSelectedValue = curValue;
			setTextSize(15);
		}

		public TimeAdapter(Context context, int minValue, int maxValue, String labels, int curValue) {
			super(context, 0, 59, labels);
			mSelectedValue = curValue;
			setTextSize(15);
		}

		@Override
		protected final void configureTextView(TextView textView) {
			super.configureTextView(textView);
			textView.setTextColor(WheelTimePicker.this.getResources().getColor(R.color.black2));
			textView.setPadding(0,5,0,5);
		}

		@Override
		public final View getItemView(int index, View cachedView, ViewGroup parent) {
			// Records the index of the last row view built before delegating.
			mCurrentItem = index;
			return super.getItemView(index, cachedView, parent);
		}
	}

	private void clearChangeListener(WheelView view) {
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			public final void onChanged() {
			}
		};
		view.addChangedListener(listener);
	}
}
