/*
 * A compound clock view that shows a time as text and as hour and minute hands on an analog face.
 * The constructor inflates the child views, applies the optional initial text and the face and
 * hand drawables from XML attributes, then calls setTime once. setTime formats the date and time
 * text, shows only the time when the moment falls on today, and turns the hand images to the new
 * angles. Each call keeps the previous angles, so an animated update turns the hands from where
 * they last stopped.
 */
package com.quararex.youni.mms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class ShowTimeClockView extends LinearLayout
{
    private View dateTimeLayout;
    private TextView dateView;
    private TextView timeView;
    private TextView onlyTimeView;
    /**
     * Current hand angles in degrees; hourAngle can exceed 360 for afternoon times because hours
     * are divided by 12, and rotateView reduces it modulo 360.
     */
    float hourAngle;
    float minuteAngle;
    /**
     * Angles from the previous setTime call, used as the animation start when animated is true.
     */
    float lastHourAngle;
    float lastMinuteAngle;
    private ImageView hourHand;
    private ImageView minuteHand;
    
    /**
     * This constructor inflates the layout with default attributes.
     */
    public ShowTimeClockView(final Context context) {
        this(context, null);
    }
    
    public ShowTimeClockView(final Context context, final AttributeSet set) {
        super(context, set);
        // Inflating with this as the root attaches the layout's children directly to this view.
        final View inflate = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.show_time_clockview, this);
        if (inflate != null) {
            this.dateView = (TextView)inflate.findViewById(R.id.txt_date);
            this.timeView = (TextView)inflate.findViewById(R.id.txt_time);
            this.onlyTimeView = (TextView)inflate.findViewById(R.id.txt_only_time);
            this.dateTimeLayout = inflate.findViewById(R.id.date_txts_layout);
        }
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.ShowTimeClockView);
        // Indexes 0 and 1 of the ShowTimeClockView styleable give initial date and time text; when
        // empty, the inflated layout's own text stays.
        final String string = obtainStyledAttributes.getString(0);
        final String string2 = obtainStyledAttributes.getString(1);
        obtainStyledAttributes.recycle();
        if (!TextUtils.isEmpty((CharSequence)string)) {
            this.dateView.setText((CharSequence)string);
            this.dateView.setIncludeFontPadding(false);
        }
        if (!TextUtils.isEmpty((CharSequence)string2)) {
            this.timeView.setText((CharSequence)string2);
            this.timeView.setIncludeFontPadding(false);
        }
        final TypedArray obtainStyledAttributes2 = context.obtainStyledAttributes(set, R.styleable.ClockView);
        // Indexes 0 to 2 of the ClockView styleable give the face, hour-hand and minute-hand
        // drawables; a missing attribute yields null and leaves that image empty.
        final Drawable drawable = obtainStyledAttributes2.getDrawable(0);
        final Drawable drawable2 = obtainStyledAttributes2.getDrawable(1);
        final Drawable drawable3 = obtainStyledAttributes2.getDrawable(2);
        obtainStyledAttributes2.recycle();
        ((ImageView)this.findViewById(R.id.view_back)).setImageDrawable(drawable);
        (this.hourHand = (ImageView)this.findViewById(R.id.view_hour)).setImageDrawable(drawable2);
        (this.minuteHand = (ImageView)this.findViewById(R.id.view_min)).setImageDrawable(drawable3);
        // Millis 0 sets the hands to the epoch's local time at startup. With animated false, the
        // hands jump straight to their angles.
        this.setTime(0L, false);
    }
    
    public final void setTime(final long millis, final boolean animated) {
        final Time time = new Time();
        time.set(millis);
        final int year = time.year;
        final int month = time.month;
        final int monthDay = time.monthDay;
        final int hour = time.hour;
        final int minute = time.minute;
        // The same Time object is reused for the current moment after the target's fields have
        // been copied out.
        time.set(System.currentTimeMillis());
        final int year2 = time.year;
        final int month2 = time.month;
        final int monthDay2 = time.monthDay;
        String s = "MM-dd";
        boolean isToday = false;
        // A different year gets "yyyy-MM-dd", the same year but a different day gets "MM-dd", and
        // the same year, month and day counts as today, which shows only the time text.
        if (year != year2) {
            s = "yyyy-MM-dd";
        }
        else if (month2 == month && monthDay2 == monthDay) {
            isToday = true;
        }
        final CharSequence timeText = DateFormat.format((CharSequence)"kk:mm", millis);
        final CharSequence dateText = DateFormat.format((CharSequence)s, millis);
        this.timeView.setText(timeText);
        this.dateView.setText(dateText);
        this.onlyTimeView.setText(timeText);
        if (isToday) {
            this.dateTimeLayout.setVisibility(View.GONE);
            this.onlyTimeView.setVisibility(View.VISIBLE);
        }
        else {
            this.dateTimeLayout.setVisibility(View.VISIBLE);
            this.onlyTimeView.setVisibility(View.GONE);
        }
        // The old angles must be saved before the new ones are computed, or an animated call would
        // start from the target angle and not move.
        this.lastHourAngle = this.hourAngle;
        this.lastMinuteAngle = this.minuteAngle;
        // 0 / 60.0f is 0, so minutes equals minute and the hands ignore seconds.
        final float minutes = minute + 0 / 60.0f;
        this.minuteAngle = 360.0f * (minutes / 60.0f);
        // For 14:30, minutes is 30, minuteAngle is 180 and hourAngle is 360 × (14.5 / 12) = 435,
        // which rotateView reduces to 75.
        this.hourAngle = 360.0f * ((hour + minutes / 60.0f) / 12.0f);
        rotateView(this.hourHand, animated ? this.lastHourAngle : this.hourAngle, this.hourAngle);
        rotateView(this.minuteHand, animated ? this.lastMinuteAngle : this.minuteAngle, this.minuteAngle);
    }
    
    private static void rotateView(final View view, final float fromAngle, final float toAngle) {
        // A missing hand view is skipped, so setTime still updates the text.
        if (view == null) {
            return;
        }
        final float from = fromAngle % 360.0f;
        float to;
        // Always rotate forward (clockwise)
        if ((to = toAngle % 360.0f) < from) {
            // For example, from 350 to 10 gives to = 370, a 20-degree turn forward and not a
            // 340-degree turn back.
            to += 360.0f;
        }
        // Type 1 is RELATIVE_TO_SELF, so each hand turns around its own centre. fillAfter keeps
        // the final angle once the animation ends.
        final RotateAnimation rotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400L);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setFillAfter(true);
        view.startAnimation(rotateAnimation);
    }
}
