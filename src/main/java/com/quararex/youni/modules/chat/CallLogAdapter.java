/*
 * Renders call-log cursor rows as list items. newView inflates the row layout and keeps its four
 * child views in a holder stored as the view tag. bindView reads that holder back and fills in the
 * call type, a relative call time and a duration. The time text comes from getCallTimeString,
 * which picks a Chinese relative format or a clock format from the time_language string resource.
 * The duration text comes from getCallDurationString, which splits seconds into hours, minutes and
 * seconds. bindView casts the tag without a null check, so it relies on newView having set it.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.TimeZone;

/**
 * 通话记录列表 adapter
 * 
 * 
 */
public final class CallLogAdapter extends CursorAdapter {
    /** Context */
    Context context = null;
    /** LayoutInflater */
    LayoutInflater inflater = null;

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param cursor
     *            Cursor
     */
    public CallLogAdapter(Context context, Cursor cursor) {
        // autoRequery is true, so content changes requery the cursor.
        super(context, cursor, true);
        
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Inflates with no parent, so the root view gets no layout params from a parent.
    	View listItem = inflater.inflate(R.layout.list_item_call_log, null);
    	
    	/* 填充类型、时间和时长 */
    	CallLogViewHolder logViewHolder = new CallLogViewHolder();
        
        // The tag and the holder fields are both set here, so every view that bindView receives
        // already carries a filled holder.
        listItem.setTag(logViewHolder);
        
        logViewHolder.typeText = (TextView)listItem.findViewById(R.id.call_type_textview);
        logViewHolder.timeText = (TextView)listItem.findViewById(R.id.call_time_textview);
        logViewHolder.durationText = (TextView)listItem.findViewById(R.id.call_duration_textview);
        logViewHolder.typeIcon = (ImageView)listItem.findViewById(R.id.call_type_imageview);
        
        return listItem;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	CallLogViewHolder logViewHolder = (CallLogViewHolder) view.getTag();
    	// CallLog.Calls.DATE holds epoch milliseconds, which getCallTimeString compares with the
    	// current time.
    	logViewHolder.timeText.setText(getCallTimeString(context,
                cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))));
    	
    	int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
    	
    	// Each known type sets its label and uses the type constant itself as the drawable level,
    	// so the icon is a level-list keyed by those constants; any other type leaves a recycled
    	// view's previous label and level unchanged.
    	switch(type){
    	case CallLog.Calls.INCOMING_TYPE:
    		logViewHolder.typeText.setText(R.string.incoming_call);
    		logViewHolder.typeIcon.getDrawable().setLevel(type);
    		break;
    	case CallLog.Calls.OUTGOING_TYPE:
    		logViewHolder.typeText.setText(R.string.outgoing_call);
    		logViewHolder.typeIcon.getDrawable().setLevel(type);
    		break;
    	case CallLog.Calls.MISSED_TYPE:
    		logViewHolder.typeText.setText(R.string.missed_call);
    		logViewHolder.typeIcon.getDrawable().setLevel(type);
    		break;
    	}
    	
    	// CallLog.Calls.DURATION is in seconds.
    	long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
    	String durationText = getCallDurationString(context, duration);
    	logViewHolder.durationText.setText(durationText);
    }

    /**
     * 将通话时间转换为显示用的字符串
     */
    static private String getCallTimeString(Context context, long date) {
        long now = System.currentTimeMillis();
        // Whole elapsed seconds; a call time at or after now gives a value of 0 or less, which
        // shows just_now.
        int seconds = (int) ((now - date) / 1000L);
        String timeText;
        if (seconds <= 0) {
            timeText = context.getString(R.string.just_now);
        } else if ("cn".equals(context.getString(R.string.time_language))) {
            TypedArray weekdays = context.getResources().obtainTypedArray(R.array.weekday);
            // seconds / 3600 == 0 means under 3600 s; for example 150 s fails seconds / 60 == 0
            // and shows 150 / 60 = 2 minutes passed.
            if (seconds / 3600 == 0) {
                if (seconds / 60 == 0) {
                    timeText = seconds + context.getString(R.string.list_seconds_passed);
                } else {
                    timeText = (seconds / 60) + context.getString(R.string.list_minutes_passed);
                }
            } else {
                Time nowTime = new Time();
                nowTime.set(now);
                Time callTime = new Time();
                callTime.set(date);
                TimeZone zone = TimeZone.getDefault();
                // 相差的天数
                int days = Time.getJulianDay(nowTime.toMillis(false), zone.getRawOffset())
                        - Time.getJulianDay(callTime.toMillis(false), zone.getRawOffset());
                if (days == 0) {
                    // %R is 24-hour hours:minutes.
                    timeText = callTime.format("%R");
                } else if (days == 1) {
                    timeText = context.getString(R.string.list_yesterday) + callTime.format(" %R");
                } else if (days == 2) {
                    timeText = context.getString(R.string.list_before_yesterday) + callTime.format(" %R");
                } else if (2 < days && days < 7) {
                    // Time.weekDay is 0 for Sunday and indexes the weekday string array.
                    String weekday = weekdays.getString(callTime.weekDay);
                    // The plain weekday is used only when the call's weekday is not Sunday and not
                    // later than today's; otherwise it lies in the previous week and gets the
                    // last-week format. For example, today Tuesday (2) and a call on Friday (5)
                    // gives 2 >= 5 false, so the last-week format is used.
                    timeText = nowTime.weekDay >= callTime.weekDay && callTime.weekDay != 0
                            ? weekday + callTime.format(" %R")
                            : callTime.format(context.getString(R.string.list_last_week_format) + weekday + " %R");
                } else {
                    // Older calls show month-day, plus a two-digit year when the year differs from
                    // now.
                    timeText = nowTime.year == callTime.year ? callTime.format("%m-%d %R")
                            : callTime.format("%y-%m-%d %R");
                }
            }
            // Recycled on every path of the Chinese branch, because the array is obtained before
            // the hour check.
            weekdays.recycle();
        } else {
            // Other languages: a call on the same day of the same year shows 12-hour time, a call
            // in an earlier year adds the year, and anything else shows month and day.
            Time time = new Time();
            time.set(now);
            int year = time.year;
            int yearDay = time.yearDay;
            time.set(date);
            timeText = time.yearDay == yearDay && time.year == year ? time.format("%I:%M%p")
                    : time.year < year ? time.format("%b %d %y %I:%M%p") : time.format("%b %d %I:%M%p");
        }
        return timeText;
    }

    /**
     * Splits seconds into parts; for example 3725 s gives 1 h 2 min 5 s. Seconds are always
     * written, even when they are 0.
     */
    static private String getCallDurationString(Context context, long duration) {

        long hour = duration / 3600;
        long minute = (duration % 3600) / 60;
        long second = duration % 60;
        
        String hourUnit = context.getResources().getString(R.string.call_duration_unit_hour);
        String minuteUnit = context.getResources().getString(R.string.call_duration_unit_minute);
        String secondUnit = context.getResources().getString(R.string.call_duration_unit_second);
        String prefix = context.getResources().getString(R.string.call_duration_prefix);
        
        // The output is the prefix followed by number and unit pairs separated by single spaces.
        StringBuilder durationText = new StringBuilder(prefix);

        if (hour > 0) {
        	durationText.append(hour);
        	durationText.append(" ");
        	durationText.append(hourUnit);
        	durationText.append(" ");
        	
        	// With a whole hour the zero minutes are written explicitly; for example 3605 s gives
        	// 1 h 0 min 5 s.
        	if(minute == 0){
            	durationText.append(minute);
            	durationText.append(" ");
            	durationText.append(minuteUnit);
            	durationText.append(" ");
        	}
        }
        
        if(minute > 0){
        	durationText.append(minute);
        	durationText.append(" ");
        	durationText.append(minuteUnit);
        	durationText.append(" ");
        }
        
        durationText.append(second);
        durationText.append(" ");
    	durationText.append(secondUnit);
        
        return durationText.toString();
    }
    
    /**
     * Holds the row's child views so bindView avoids findViewById on each bind.
     */
    private static final class CallLogViewHolder {
        TextView typeText;
        ImageView typeIcon;
        TextView durationText;
        TextView timeText;
    }
}
