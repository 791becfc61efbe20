/*
 * Keeps a list of contacts' birthdays in one app preference and sets a yearly 10:00 reminder
 * broadcast for each. The stored value is a JSON array whose elements are one-item JSON arrays,
 * each holding an object with alarm, name, mobile and birday keys. parseBirthdayList reads this
 * list, and buildEntry and toJsonArray write it, while the static getters read single fields from
 * one entry. saveBirthday and removeBirthday rebuild the whole list through a map keyed by mobile.
 * addReminder and rescheduleAll turn a stored birthday into its next 10:00 occurrence through
 * getNextBirthday and toMillis, then pass it to scheduleAlarm.
 */
package com.quararex.youni.modules.minipage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BirthdayReminderManager {
    /**
     * Used only by scheduleAlarm, to reach the AlarmManager service and the application context.
     */
    private Context context;

    public BirthdayReminderManager(Context context) {
        this.context = context;
    }

    /**
     * Checks every stored entry whose mobile contains the given text as a substring and returns
     * the alarm flag of the last such entry. With no match, or an empty stored list, it returns
     * true, and an empty argument matches every entry.
     */
    public final boolean isAlarmSet(String mobile) {
        ArrayList<JSONArray> listBirthday = BirthdayReminderManager.parseBirthdayList(AppContext.getPreference("minipage_brithday_time", ""));
        boolean alarm = true;

        for (int i = 0; i < listBirthday.size(); ++i) {
            JSONArray json = listBirthday.get(i);

            String num = BirthdayReminderManager.getMobile(json);
            if (num.contains(mobile)) {
                alarm = BirthdayReminderManager.getAlarm(json);
            }
        }

        return alarm;
    }

    /**
     * Adds the entry for this mobile or replaces it. Existing entries are loaded into a map keyed
     * by their mobile, and the new entry is put last so it overwrites an equal key. Entries
     * sharing one mobile collapse to one, and the written order follows HashMap iteration, not the
     * previous order. It only stores data and schedules nothing; that is left to addReminder.
     */
    public final void saveBirthday(boolean alarm, String name, String mobile, String birthday) {
        JSONArray newBirthday = BirthdayReminderManager.buildEntry(alarm, name, mobile, birthday);

        String prevBirthday = AppContext.getPreference("minipage_brithday_time", "");
        ArrayList<JSONArray> birthdays = BirthdayReminderManager.parseBirthdayList(prevBirthday);
        HashMap<String, JSONArray> m = new HashMap();

        for (int i = 0; i < birthdays.size(); ++i) {
            JSONArray j = birthdays.get(i);

            String num = BirthdayReminderManager.getMobile(j);

            m.put(num, j);
        }

        m.put(mobile, newBirthday);

        AppContext.putPreference("minipage_brithday_time", BirthdayReminderManager.toJsonArray(BirthdayReminderManager.mapToList(m)).toString());
    }

    public final void removeBirthday(String mobile) {
        String birthday = AppContext.getPreference("minipage_brithday_time", "");
        // This check on the raw string skips the rewrite when the text appears nowhere in the
        // stored JSON.
        if (birthday.contains(mobile)) {
            ArrayList<JSONArray> birthdays = BirthdayReminderManager.parseBirthdayList(birthday);
            HashMap<String, JSONArray> m = new HashMap();
            for (int i = 0; i < birthdays.size(); ++i) {
                JSONArray j = birthdays.get(i);
                String num = BirthdayReminderManager.getMobile(j);
                // Keeps only entries whose mobile does not contain the argument, so a substring
                // match is enough to remove an entry, and an empty argument clears the list.
                // Rebuilding through the map also merges entries that have equal mobiles.
                if (!num.contains(mobile)) {
                    m.put(BirthdayReminderManager.getMobile(j), j);
                }
            }

            AppContext.putPreference("minipage_brithday_time", BirthdayReminderManager.toJsonArray(BirthdayReminderManager.mapToList(m)).toString());
        }
    }

    /**
     * Collects the map's values in HashMap iteration order, so the rewritten list has no fixed
     * order.
     */
    private static ArrayList<JSONArray> mapToList(Map<String, JSONArray> m) {
        ArrayList<JSONArray> result = new ArrayList();
        Set es = m.entrySet();
        for (Object e2 : es) {
            @SuppressWarnings("rawtypes") Map.Entry e = (Map.Entry)e2;
            result.add((JSONArray)e.getValue());
        }

        return result;
    }

    /**
     * Returns one element per stored entry, and an empty input gives an empty list. Malformed JSON
     * or an element that is not an array stops parsing, keeping only the entries read before the
     * error.
     */
    public static ArrayList<JSONArray> parseBirthdayList(String input) {
        ArrayList<JSONArray> result = new ArrayList();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONArray allBirthdays = new JSONArray(input);
                for (int i = 0, count = allBirthdays.length(); i < count; ++i) {
                    JSONArray obj = allBirthdays.getJSONArray(i);
                    result.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Like the other field getters, it parses a copy of the entry through toString, visits every
     * object and keeps the value from the last one. A missing key or a non-object element raises
     * JSONException, which ends the loop and leaves either the default or the value taken from an
     * earlier object.
     */
    private static String getName(JSONArray root) {
        String name = "";
        try {
            root = new JSONArray(root.toString());
            int N = root.length();
            for (int i = 0; i < N; ++i) {
                JSONObject innerObject = root.getJSONObject(i);
                name = innerObject.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Reads the birday key by the same last-object rule; getNextBirthday expects the value in
     * yyyy-MM-dd form.
     */
    public static String getBirthday(JSONArray root) {
        String birthday = "";
        try {
            root = new JSONArray(root.toString());
            int N = root.length();
            for (int i = 0; i < N; ++i) {
                JSONObject innerObject = root.getJSONObject(i);
                birthday = innerObject.getString("birday");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return birthday;
    }

    /**
     * Returns false when no object carries a readable boolean alarm value.
     */
    public static boolean getAlarm(JSONArray root) {
        boolean alarm = false;
        try {
            root = new JSONArray(root.toString());
            int N = root.length();
            for (int i = 0; i < N; ++i) {
                JSONObject innerObject = root.getJSONObject(i);
                alarm = innerObject.getBoolean("alarm");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alarm;
    }

    /**
     * This result is the map key in saveBirthday and removeBirthday, so all entries without a
     * readable mobile share the empty-string key.
     */
    public static String getMobile(JSONArray root) {
        String mobile = "";
        try {
            root = new JSONArray(root.toString());
            int N = root.length();
            for (int i = 0; i < N; ++i) {
                JSONObject innerObject = root.getJSONObject(i);
                mobile = innerObject.getString("mobile");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mobile;
    }

    /**
     * Wraps the single object in its own array, which is the per-entry shape that the getters and
     * parseBirthdayList expect.
     */
    private static JSONArray buildEntry(boolean alarm, String name, String mobile, String birthday) {
        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("alarm", alarm);
            item.put("name", name);
            item.put("mobile", mobile);
            item.put("birday", birthday);
            array.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Nests each entry array as one element of the outer array, the reverse of parseBirthdayList.
     */
    private static JSONArray toJsonArray(ArrayList<JSONArray> objects) {
        JSONArray result = new JSONArray();

        for (int i = 0, N = objects.size(); i < N; ++i) {
            result.put(objects.get(i));
        }

        return result;
    }

    /**
     * Parses in the default time zone and locale. An unparsable string yields 0, and callers treat
     * 0 as no alarm; this includes the empty result of a failed getNextBirthday.
     */
    private static long toMillis(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long result = 0;
        try {
            Date mDate = format.parse(date);
            result = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Targets BirthdayAlarmReceiver, with the name and phone as extras. With FLAG_UPDATE_CURRENT,
     * a later call with the same request code updates the extras of the matching PendingIntent.
     * AlarmManager.set then replaces any alarm already set for it, so the request codes decide
     * which reminders can coexist. RTC does not wake a sleeping device; the broadcast arrives when
     * the device next wakes.
     */
    private void scheduleAlarm(long millisecond, int requestCode, String name, String phone) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), BirthdayAlarmReceiver.class);
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, millisecond, pendingIntent);
    }

    /**
     * Returns the birthday's month and day in the current year, or in the next year if 10:00:00 on
     * that day has already passed; an unparsable input returns an empty string. Date.getMonth and
     * Calendar.MONTH are both zero-based, so the month comparison lines up.
     */
    private static String getNextBirthday(String birthday) {
        String newBirthday = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = sdf.parse(birthday);
            int month = date.getMonth();
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int todayMonth = now.get(Calendar.MONTH);

            // Move to next year once this year's reminder time (10:00) has passed
            if (todayMonth > month) {
                year++;
            } else if (todayMonth == month) {
                int day = date.getDate();
                int todayDay = now.get(Calendar.DAY_OF_MONTH);

                if (todayDay > day) {
                    year++;
                } else if (day == todayDay) {
                    // Time reads the current local clock. A time of exactly 10:00:00 still counts
                    // as this year.
                    Time time = new Time();
                    time.setToNow();
                    int hour = time.hour;

                    if (hour > 10) {
                        year++;
                    } else if (hour == 10) {
                        int minute = time.minute;

                        if (minute > 0) {
                            year++;
                        } else if (minute == 0) {
                            int second = time.second;
                            if (second > 0) {
                                year++;
                            }
                        }

                    }
                }
            }
            // Drops the first four characters, which hold the parsed year, and keeps the -MM-dd
            // tail. A yyyy-MM-dd input therefore comes back in the same form, with the computed
            // year in front.
            String trimmed = birthday.trim();
            String monthDay = trimmed.substring(4, trimmed.length());
            newBirthday = year + monthDay;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newBirthday;
    }

    /**
     * Schedules one reminder for the next 10:00 occurrence and does not read or change the stored
     * alarm flag. The alarm is set only when the time parsed and its local hour reads back as 10.
     * The request code is the number of entries stored at the moment of the call.
     */
    public final void addReminder(String name, String mobile, String birthday) {
        long millisecond = toMillis(getNextBirthday(birthday) + " 10:00:00");

        int hour;
        if (millisecond <= 0) {
            hour = 0;
        } else {
            Time time = new Time();
            time.set(millisecond);
            hour = time.hour;
        }

        if (millisecond > 0 && hour == 10) {
            ArrayList<JSONArray> set = BirthdayReminderManager.parseBirthdayList(AppContext.getPreference("minipage_brithday_time", ""));
            scheduleAlarm(millisecond, set.size(), name, mobile);
        }

    }

    /**
     * Re-arms the alarm of every stored entry whose alarm flag is true, using the entry's list
     * index as its request code, and skips entries whose birthday does not parse. Each index gets
     * its own code, so the alarms from one call do not replace each other.
     */
    public final void rescheduleAll() {
        ArrayList<JSONArray> allBirthdays = parseBirthdayList(AppContext.getPreference("minipage_brithday_time", ""));

        for (int i = 0; i < allBirthdays.size(); i++) {
            JSONArray json = allBirthdays.get(i);
            boolean isAlarm = getAlarm(json);
            if (isAlarm) {
                String birthday = getBirthday(json);
                String name = getName(json);
                String phone = getMobile(json);
                long millisecond = toMillis(getNextBirthday(birthday) + " 10:00:00");
                if (millisecond > 0) {
                    scheduleAlarm(millisecond, i, name, phone);
                }
            }
        }
    }

}
