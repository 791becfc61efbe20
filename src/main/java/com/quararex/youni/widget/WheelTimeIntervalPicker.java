/*
 * Lets the user pick a start hour and an end hour on two cyclic wheels, both starting at the
 * current hour. Any change on either wheel sends both current indices, which equal the hours 0 to
 * 23, to the OnIntervalChangedListener. No order is enforced between start and end, so 22 to 6 is
 * a valid pair. Tapping a row selects it, and a scroll listener keeps mScrolling true while either
 * wheel is being scrolled.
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

public class WheelTimeIntervalPicker extends LinearLayout {
	private boolean mSyncing = false;
	private boolean mScrolling = false;

	private Context mContext;

	private WheelView mEndWheel;
	private WheelView mStartWheel;

	private OnIntervalChangedListener mListener;

	/**
	 * start and end are wheel indices, which are the hours themselves.
	 */
	public final void setTimes(int start, int end) {
		mStartWheel.setCurrentItem(start);
		mEndWheel.setCurrentItem(end);
	}

	public final void setOnIntervalChangedListener(
			OnIntervalChangedListener onintervalchangedlistener) {
		mListener = onintervalchangedlistener;
	}

	public interface OnIntervalChangedListener {
		void onIntervalChanged(int from, int to);
	}

	/**
	 * Always covers hours 0 to 23; the minValue and maxValue arguments are not used, and curHour
	 * is only stored.
	 */
	private final class HourAdapter extends NumericWheelAdapter {
		int mCurrentItem;
		int mSelectedHour;

		public HourAdapter(Context context, int minValue, int maxValue,
				int curHour) {
			super(context, 0, 23);
			mSelectedHour = curHour;
			setTextSize(15);
		}

		@Override
		protected final void configureTextView(TextView textview) {
			super.configureTextView(textview);
			textview.setTextColor(WheelTimeIntervalPicker.this.getResources()
					.getColor(R.color.black2));
			textview.setPadding(0, 5, 0, 5);
		}

		@Override
		public final View getItemView(int index, View cachedview, ViewGroup viewgroup) {
			mCurrentItem = index;
			return super.getItemView(index, cachedview, viewgroup);
		}
	}

	public WheelTimeIntervalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		LayoutInflater layoutinflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// -1 is MATCH_PARENT in both directions.
		android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(
				-1, -1);
		setLayoutParams(layoutparams);

		View wheelTime = layoutinflater.inflate(
				R.layout.widget_wheel_time_interval_picker,
				WheelTimeIntervalPicker.this, true);

		Calendar calendar = Calendar.getInstance();
		// 11 is the value of Calendar.HOUR_OF_DAY, so this is the hour on the 24-hour clock.
		int curHour = calendar.get(11);

		mStartWheel = (WheelView) wheelTime.findViewById(R.id.start_hour);
		mStartWheel.setViewAdapter(new HourAdapter(mContext, 0, 23, curHour));
		// Cyclic, so scrolling past 23 wraps to 0.
		mStartWheel.setCyclic(true);

		mEndWheel = (WheelView) wheelTime.findViewById(R.id.end_hour);
		mEndWheel.setViewAdapter(new HourAdapter(mContext, 0, 23, curHour));
		mEndWheel.setCyclic(true);

		// Positions are set before the interval listener is added, so the initial hour sends no
		// interval change.
		mStartWheel.setCurrentItem(curHour);
		mEndWheel.setCurrentItem(curHour);

		// Each wheel only gains an empty change listener here.
		clearChangeListener(mStartWheel);
		clearChangeListener(mEndWheel);

		OnWheelChangedListener changeListener = new OnWheelChangedListener() {

			public final void onChanged() {
				if (!mScrolling) {
					mSyncing = true;
					mSyncing = false;
				}
				// Both indices are sent on every change either wheel reports.
				if (mListener != null) {
					mListener.onIntervalChanged(mStartWheel.getCurrentItem(),
							mEndWheel.getCurrentItem());
				}
			}
		};

		mStartWheel.addChangedListener(changeListener);
		mEndWheel.addChangedListener(changeListener);

		OnWheelClickedListener valueListener = new OnWheelClickedListener() {

			public final void onItemClicked(WheelView wheel,
					int value) {
				// Lets a tap on any row select that row on whichever wheel was tapped.
				wheel.selectItem(value, true);
			}
		};

		mStartWheel.addClickedListener(valueListener);
		mEndWheel.addClickedListener(valueListener);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

			public final void onScrollingStarted() {
				// Shared by both wheels, so mScrolling reflects whichever wheel is scrolling.
				mScrolling = true;
			}

			public final void onScrollingFinished() {
				mScrolling = false;
				mSyncing = true;
				mSyncing = false;
			}
		};

		mStartWheel.addScrollListener(scrollListener);
		mEndWheel.addScrollListener(scrollListener);
	}

	/**
	 * Registers a listener that does nothing; none of the wheel's listeners are removed.
	 */
	private void clearChangeListener(WheelView view) {
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			public final void onChanged() {
			}

		};
		view.addChangedListener(listener);
	}
}
