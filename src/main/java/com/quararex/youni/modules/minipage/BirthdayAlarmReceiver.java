/*
 * The broadcast carries the name and phone in its extras. The birthday check and the notification
 * insert run on a separate thread, so onReceive returns at once. isBirthdayToday reads a JSON
 * preference, splits it into per-person arrays with BirthdayReminderManager, and reads each
 * array's mobile, alarm flag and birthday through the same class.
 */
package com.quararex.youni.modules.minipage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.messageitem.NotificationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * Receives the birthday alarm and shows a notification only when the stored birthday list has
 * today's month and day, with its alarm on, for the phone in the extras.
 */
public class BirthdayAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras is ignored.
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Reading the preference and parsing JSON happen on this plain background thread, not
            // on the main thread that calls onReceive.
            new Thread() {
                public final void run() {
                    BirthdayInfo info = new BirthdayInfo();
                    info.name = bundle.getString("name");
                    // The "phone" extra goes into info.photo, and that field is what gets matched
                    // against each entry's mobile.
                    info.photo = bundle.getString("phone");
                    if (isBirthdayToday(info.photo)) {
                        // Only a matching entry gets a detail text, formatted from the alarm
                        // message resource with the name.
                        info.detail = String.format(AppContext.getInstance().getString(R.string.minipage_birthday_alarmmessage), info.name);
                        BirthdayMessageItem item = new BirthdayMessageItem(info, AppContext.getInstance());
                        NotificationHelper.insertMessage(AppContext.getInstance(), item);
                    }
                }
            }.start();
        }
    }

    /**
     * Returns true on the first entry whose mobile contains the phone, whose alarm is on and whose
     * "yyyy-MM-dd" birthday matches today's month and day; the year is ignored. Unparseable dates
     * are skipped.
     */
    private static boolean isBirthdayToday(String phone) {
        // A missing or empty preference under this key makes the method return false.
        String jsonStr = AppContext.getPreference("minipage_brithday_time", null);
        if (!TextUtils.isEmpty(jsonStr)) {
            final ArrayList<JSONArray> list = BirthdayReminderManager.parseBirthdayList(jsonStr);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    final JSONArray a = list.get(i);
                    // An entry qualifies only when getMobile's result contains the phone and
                    // getAlarm is true; other entries are skipped without parsing their date.
                    if (BirthdayReminderManager.getMobile(a).contains(phone) && BirthdayReminderManager.getAlarm(a)) {
                        final String birthdayTemp = BirthdayReminderManager.getBirthday(a);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date =null;
                        try {
                            date= simpleDateFormat.parse(birthdayTemp);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(date!=null){
                            Calendar calendar = Calendar.getInstance();
                            int nowMonth=calendar.get(Calendar.MONTH);
                            int nowDate=calendar.get(Calendar.DATE);
                            // Date.getMonth is 0-based like Calendar.MONTH, so the two compare
                            // directly; getDate is the day of month like Calendar.DATE.
                            // "1990-03-15" gives month 2, day 15, and matches every March 15.
                            int birthMonth=date.getMonth();
                            int birthDate=date.getDate();
                            if(nowMonth==birthMonth&&nowDate==birthDate){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
