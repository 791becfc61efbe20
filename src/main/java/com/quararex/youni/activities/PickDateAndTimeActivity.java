/*
 * Lets the user pick a date and time, or an hour range in interval mode, with wheel pickers. The
 * start value is a timestamp from the launching Intent, or the current minute plus ten minutes.
 * The three picker callbacks copy each wheel change into the year/month/day/hour/minute or
 * interval fields and refresh the button or title text, so those fields always hold the latest
 * selection. OK builds a Calendar from the fields and rejects past times unless the no-limit extra
 * is set. It then either writes the time to a saved message through MessageExtension or returns it
 * as the activity result, while Intent extras choose which pickers and buttons are visible.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.widget.WheelDatePicker;
import com.quararex.youni.widget.WheelTimeIntervalPicker;
import com.quararex.youni.widget.WheelTimePicker;

import java.util.Calendar;

public class PickDateAndTimeActivity extends Activity implements View.OnClickListener, View.OnTouchListener, WheelDatePicker.OnDateChangedListener, WheelTimeIntervalPicker.OnIntervalChangedListener, WheelTimePicker.OnTimeChangedListener {
    private Button dateButton;
    private Button timeButton;
    private Button okButton;
    private Button cancelButton;

    private WheelDatePicker datePicker;
    private WheelTimePicker timePicker;
    private WheelTimeIntervalPicker timeIntervalPicker;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    
    private int intervalStartHour;
    private int intervalEndHour;

    private Calendar calendar;
    /**
     * Stays -1 when the Intent has no message id; any other value makes OK update that message
     * instead of returning a result.
     */
    private long setAtTimeMessageId;
    private LinearLayout panel;
  
    private TextView titleView;
    private CheckBox yearInfoCheckBox;
    /**
     * yearInfoOpen decides whether the year checkbox is shown at all; yearInfoShow mirrors its
     * checked state and is what OK returns.
     */
    private boolean yearInfoOpen = false;
    private boolean yearInfoShow = false;
    private boolean datePickerOnly;
    private boolean noLimit;
    private boolean timeIntervalMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_date_and_time);
        
        // init
        Intent intent = getIntent();
        // -1 means no timestamp was supplied and selects the default computed below.
        long datetime = intent.getLongExtra("set_at_time_data", -1);
        setAtTimeMessageId = intent.getLongExtra("set_at_time_message", -1);
        String title = intent.getStringExtra("set_at_time_title");
        datePickerOnly = intent.getBooleanExtra("pick_date_only", false);
        yearInfoOpen = intent.getBooleanExtra("pick_year_info_open", false);
        noLimit = intent.getBooleanExtra("pick_no_limit", false);
        timeIntervalMode = intent.getBooleanExtra("pick_time_interval", false);

        titleView = (TextView) findViewById(R.id.pick_date_and_time_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        datePicker = (WheelDatePicker) findViewById(R.id.date_picker);
        timePicker = (WheelTimePicker) findViewById(R.id.time_picker);
        timeIntervalPicker = (WheelTimeIntervalPicker) findViewById(R.id.time_interval_picker);
        panel = (LinearLayout) findViewById(R.id.pick_panel);

        // set current time(start from 0 second) plus 10min
        calendar = Calendar.getInstance();
        // Integer division by 60000 drops seconds and milliseconds before ten minutes are added: a
        // clock at 125,000 ms becomes 120,000, then 720,000, a whole minute ten minutes ahead.
        long current = datetime == -1 ? (System.currentTimeMillis() / 60000 * 60000) + 10 * 60 * 1000 : datetime;
        calendar.setTimeInMillis(current);

        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (0 to 11), so every displayed date adds one to month.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        datePicker.setDate(year, month, day);
        timePicker.setTime(hour, minute);
        // Start and end both begin at the current hour; intervalStartHour and intervalEndHour stay
        // 0 and the title stays unchanged until the first onIntervalChanged callback.
        timeIntervalPicker.setTimes(hour, hour);

        datePicker.setOnDateChangedListener(this);
        timePicker.setOnTimeChangedListener(this);
        timeIntervalPicker.setOnIntervalChangedListener(this);
        dateButton = (Button) findViewById(R.id.btn_pick_date);
        timeButton = (Button) findViewById(R.id.btn_pick_time);
        okButton = (Button)findViewById(R.id.pick_ok);
        cancelButton = (Button)findViewById(R.id.pick_cancel);

        // Touch listeners rather than click listeners switch the visible picker as soon as the
        // finger goes down.
        dateButton.setOnTouchListener(this);
        timeButton.setOnTouchListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dateButton.setText(getString(R.string.format_pick_date, year, month + 1, day));
        timeButton.setText(getString(R.string.format_pick_time, hour, minute));

        if (datePickerOnly) {
            timeButton.setVisibility(View.GONE);
            dateButton.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            timeIntervalPicker.setVisibility(View.GONE);
        }
        
        // This block runs after the date-only block, so if both extras are set the interval picker
        // alone is shown.
        if(timeIntervalMode)
        {
        	 timeButton.setVisibility(View.GONE);
             dateButton.setVisibility(View.GONE);
             datePicker.setVisibility(View.GONE);
             timePicker.setVisibility(View.GONE);
             timeIntervalPicker.setVisibility(View.VISIBLE);
        }

        // The checkbox is only looked up here, so yearInfoCheckBox stays null when this extra is
        // false; the null checks in onClick rely on that.
        if (yearInfoOpen) {
            yearInfoCheckBox = (CheckBox) findViewById(R.id.checkbox_year_open);
            yearInfoCheckBox.setVisibility(View.VISIBLE);
            yearInfoCheckBox.setText(getString(R.string.minipage_yearinfoopen));
            yearInfoCheckBox.setOnClickListener(this);
            if (intent.getBooleanExtra("pick_year_info_show", false)) {
                yearInfoShow = true;
                yearInfoCheckBox.setChecked(true);
            } else {
                yearInfoShow = false;
                yearInfoCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        dateButton.setText(getString(R.string.format_pick_date, this.year, this.month + 1, this.day));
    }

    @Override
    public final void onTimeChanged(int hourOfDay, int minuteOfHour) {
        this.hour = hourOfDay;
        this.minute = minuteOfHour;
        timeButton.setText(getString(R.string.format_pick_time, this.hour, this.minute));
    }
    
    @Override
	public final void onIntervalChanged(int startHour, int endHour) {
		intervalStartHour = startHour;
		intervalEndHour = endHour;
		// The chosen interval is kept only as this title text, which OK sends back as a string in
		// interval mode.
		titleView.setText(getString(R.string.format_pick_time_interval, intervalStartHour, intervalEndHour)); 
		
	}


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pick_ok: {
                // set() leaves seconds and milliseconds from the earlier setTimeInMillis; with the
                // default start they are zero, with a supplied timestamp they are kept.
                calendar.set(year, month, day, hour, minute);
                long result = calendar.getTimeInMillis();
                // Without the no-limit extra, a time earlier than now only shows a toast and keeps
                // the screen open so the user can pick again.
                if (!noLimit && result < System.currentTimeMillis()) {
                    Toast.makeText(PickDateAndTimeActivity.this, R.string.error_pick_early, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("set_at_time_data", result);
                    // The year flag is returned only when the checkbox was shown.
                    if (yearInfoCheckBox != null && yearInfoOpen) {
                        intent.putExtra("pick_year_info_open", yearInfoShow);
                    }
                    
                    if(timeIntervalMode)
                    {
                    	// If the interval wheels were never moved, this is the original title, not
                    	// an interval.
                    	intent.putExtra("pick_time_interval_result", titleView.getText().toString());
                    }

                    // With a message id, no result is set, so the caller receives the default
                    // canceled result code.
                    if (setAtTimeMessageId != -1) {
                        // Update the time of the saved message
                        MessageExtension.updateDate(PickDateAndTimeActivity.this, setAtTimeMessageId, 1, result);
                    } else {
                        // -1 is the value of Activity.RESULT_OK.
                        setResult(-1, intent);
                    }
                    finish();
                    // Passing 0 for both animations closes the screen without a transition; cancel
                    // and back do the same.
                    overridePendingTransition(0, 0);
                }
                break;
            }
            case R.id.pick_cancel: {
                finish();
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.checkbox_year_open: {
                if (yearInfoCheckBox != null && yearInfoCheckBox.isChecked()) {
                    yearInfoShow = true;
                } else if (yearInfoCheckBox != null && !yearInfoCheckBox.isChecked()) {
                    yearInfoShow = false;
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true below consumes every touch, so the buttons never run their own click or
        // pressed handling; backgrounds and enabled states are set here by hand instead.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.btn_pick_date: {
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.GONE);
                    dateButton.setBackgroundResource(R.drawable.bg_list_item_bottom_pressed);
                    timeButton.setBackgroundResource(R.drawable.bg_list_item_top_normal);
                    timeButton.setEnabled(true);
                    // The disabled button marks the tab currently shown, and its partner is
                    // re-enabled.
                    dateButton.setEnabled(false);

                    break;
                }
                case R.id.btn_pick_time: {
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    dateButton.setBackgroundResource(R.drawable.bg_list_item_bottom_normal);
                    timeButton.setBackgroundResource(R.drawable.bg_list_item_top_pressed);
                    timeButton.setEnabled(false);
                    dateButton.setEnabled(true);

                    break;
                }
                default: {
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
