/*
 * Keeps a queue of crash reports as a JSON array in error.json and sends batches of them to an
 * upload URL through UploadThread. reportError stores each report on a background thread when
 * external storage is mounted, and otherwise uploads it at once; storing drops old and
 * over-repeated records, then calls uploadSavedErrors, which sends every pending record on Wi-Fi
 * but at most ten per day on mobile data. A per-record "deleted" key carries state into the onShow
 * and onHide callbacks: absent means pending, false means put into an upload, true means handled
 * today. Each method that reads or rewrites the file runs under the single instance's lock.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.stats.UploadThread;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EmotionListener so this instance can be passed as the callback of its own uploads.
 */
public final class ErrorLogManager implements EmotionListener {

    private ErrorLogManager() {
    }

    private static final ErrorLogManager instance = new ErrorLogManager();

    public static ErrorLogManager getInstance() {
        return instance;
    }

    /**
     * Needs mounted storage and an active network; with neither, records stay pending.
     */
    public final synchronized void uploadSavedErrors() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            return;
        }
        String phone = AccountUtils.getSelfPhoneNumber();
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        if (activeNet == null)
            return;
        if (activeNet.getType() == ConnectivityManager.TYPE_WIFI) {
            try {
                JSONArray array = loadErrors();
                if (array.length() == 0)
                    return;
                JSONArray deleteArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    // Only records with no flag are considered; each one, expired or not, is
                    // marked false so it is not picked up again, but only unexpired ones go into
                    // the batch.
                    if (array.getJSONObject(i).opt("deleted") == null) {
                        if (!isExpired(array.getJSONObject(i))) {
                            deleteArray.put(array.getJSONObject(i));
                        }
                        array.getJSONObject(i).put("deleted", false);
                    }
                }
                // The flags are saved before the upload starts. The batch holds the same objects,
                // so the sent text includes the "deleted": false key.
                saveErrors(array);
                if (deleteArray.length() == 0)
                    return;
                // One record's JSON text per line, separated by CRLF.
                String data = deleteArray.join("\r\n");
                startUpload(data, phone, this);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (activeNet.getType() == ConnectivityManager.TYPE_MOBILE) {
            uploadTodayErrors(phone);
        }
    }

    /**
     * Without mounted storage there is no file queue, so the report is sent directly with no
     * callback and no flags change.
     */
    public final synchronized void reportError(final String data) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            ConnectivityManager cm = (ConnectivityManager) AppContext
                    .getInstance().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            if (activeNet == null)
                return;
            String phone = AccountUtils.getSelfPhoneNumber();
            startUpload(data, phone, null);
        } else {
            // storeError is synchronized too, so the new thread waits until this method releases
            // the lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    storeError(data);
                }
            }).start();
        }
    }

    /**
     * Rewrites the file with only the unexpired records plus the new one, unless the same stack
     * trace has already been stored ten times today.
     */
    private synchronized void storeError(String data) {
        try {
            JSONArray array = loadErrors();
            int num = 0;
            JSONArray newLogs = new JSONArray();
            int length = array.length();
            if (data != null) {
                if (!data.startsWith("[")) {
                    JSONObject newObject = new JSONObject(data);
                    String newStack = newObject.getString("StackTrace");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        if (isRecordToday(jo)) {
                            String stackTrace = jo.getString("StackTrace");
                            stackTrace = stackTrace.replaceAll("@\\w+", "");
                            if (stackTrace.equals(newStack.replaceAll("@\\w+", ""))) {
                                num++;
                            }
                        }
                        if (!isExpired(jo)) {
                            newLogs.put(jo);
                        }
                    }

                    // Today's flagged records count too. Example: nine matches today means the
                    // report is kept as the tenth; ten matches means it is dropped.
                    if (num < 10) {
                        newLogs.put(newObject);
                    }
                } else {
                    JSONArray newErrors = new JSONArray(data);
                }
            }
            // When no record remains, the file is left as it was and nothing is uploaded.
            if (newLogs.length() != 0) {
                saveErrors(newLogs);
                // Calling this synchronized method from here works because Java monitors are
                // reentrant.
                uploadSavedErrors();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadTodayErrors(String phone) {
        if (!FileUtils2.isFileInDir("error.json",
                FileUtils2.baseDir)) {
            return;
        }
        final String X_NUMBER_RECORDS = "ERROR_SENT_TODAY_COUNT";
        final String X_CURRENT_SENT_TIME = "IS_TODAY_SENT_ERROR";
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(AppContext.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        // The stored time of the last mobile send and the number of records sent on that day.
        long currentSendedTime = settings.getLong(X_CURRENT_SENT_TIME, 0);
        int num = settings.getInt(X_NUMBER_RECORDS, 0);
        // On a new day the count restarts at zero; on the same day ten sent records end the
        // method.
        if (TimeFormatter.isToday(currentSendedTime)) {
            if (num >= 10) {
                return;
            }
        } else {
            editor.putInt(X_NUMBER_RECORDS, num = 0);
            editor.commit();
        }
        // The send time is stored before loading, even if nothing ends up being sent.
        editor.putLong(X_CURRENT_SENT_TIME, System.currentTimeMillis());
        editor.commit();
        try {
            JSONArray array = loadErrors();
            JSONArray log = new JSONArray();
            if (array.length() == 0)
                return;
            JSONArray deleteArray = new JSONArray();
            // Walks from the end of the array, where storeError appends, so the newest records go
            // first. Example: with seven sent today, at most the three newest pending ones are
            // taken. Older ones keep no flag and wait.
            for (int i = array.length() - 1; i >= 0 && num < 10; i--) {
                if (array.getJSONObject(i).opt("deleted") == null) {
                    if (!isExpired(array.getJSONObject(i))) {
                        // Copying through text means the "deleted" key set just below does not
                        // appear in the uploaded batch.
                        deleteArray.put(new JSONObject(array.getJSONObject(i)
                                .toString()));
                        num++;
                    }
                    array.getJSONObject(i).put("deleted", false);
                }
            }
            editor.putInt(X_NUMBER_RECORDS, num);
            editor.commit();
            saveErrors(array);
            if (deleteArray.length() == 0)
                return;
            String data = deleteArray.join("\r\n");
            if (TextUtils.isEmpty(data))
                return;
            startUpload(data, phone, ErrorLogManager.this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing phone number is replaced by a fixed digit string, so the URL is always built.
     */
    private void startUpload(String data, String phone, EmotionListener listener) {
        // 产生CRC验证
        if (TextUtils.isEmpty(phone))
            phone = "11111111";

        // The phone bytes are encrypted with CryptoUtils using the app label bytes, then encoded
        // for the numAccount parameter.
        String num = CryptoUtils.encode(CryptoUtils.encrypt(
                AppInfo.getAppLabel(AppContext.getInstance()), phone.getBytes()));
        String crc = computeCrc(phone);
        String url = "http://upload.example/lu.do?numAccount=" + num + "&crc=" + crc;
        // The listener is null for direct uploads from reportError.
        UploadThread t = new UploadThread(data, url);
        t.setCallback(listener);
        t.start();
    }

    private boolean isRecordToday(JSONObject jo) {
        Date date = parseDate(jo);
        return TimeFormatter.isToday(date.getTime());
    }

    /**
     * Compares day numbers of the record and of now, computed the same way. Example: recorded on
     * day N, a check on day N+2 keeps it, and one on day N+3 expires it.
     */
    private boolean isExpired(JSONObject jo) {
        Date date = parseDate(jo);
        TimeZone tz = TimeZone.getDefault();
        int jJulian = Time.getJulianDay(date.getTime(), tz.getRawOffset());
        int jNow = Time.getJulianDay(System.currentTimeMillis(),
                tz.getRawOffset());
        if (jNow - jJulian >= 3)
            return true;
        return false;
    }

    /**
     * A missing or unparsable "date" falls back to the current time, so such a record counts as
     * today's and does not expire at that check.
     */
    private static Date parseDate(JSONObject jo) {
        String s = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            s = jo.getString("date");
            date = format.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date(System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            date = new Date(System.currentTimeMillis());
        }
        return date;
    }

    /**
     * Writes the array as indented JSON text, replacing the whole file.
     */
    private static void saveErrors(JSONArray array) {
        try {
            String s = array.toString(4);
            byte[] data = s.getBytes();
            FileUtils2.writeFile(null, data,
                            "error.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty array when the file is absent, unread, empty or not decodable; malformed
     * JSON instead throws JSONException to the caller.
     */
    private static JSONArray loadErrors() throws JSONException {
        JSONArray array;
        if (!FileUtils2.isFileExists(null, "error.json")) {
            array = new JSONArray();
        } else {
            byte[] data = FileUtils2.readFile("error.json");
            String s = null;
            if (data == null) {
                array = null;
            } else {
                try {
                    s = new String(data, "UTF-8");
                    if (!TextUtils.isEmpty(s)) {
                        array = new JSONArray(s);
                    } else {
                        array = null;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    array = null;
                }
            }
            if (array == null) {
                array = new JSONArray();
            }
        }
        return array;
    }

    /**
     * MD5 of the phone followed by the app label read as UTF-8 text.
     */
    private static String computeCrc(String phone) {
        String key = "";
        try {
            key = new String(AppInfo.getAppLabel(AppContext.getInstance()),
                    "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Md5Util.md5((new StringBuilder()).append(phone).append(key)
                .toString());
    }

    @Override
    public final synchronized void onShow() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()))
                return;
            if (!FileUtils2.isFileExists(null, "error.json"))
                return;
            JSONArray array = loadErrors();
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Pending records are kept unchanged.
                if (array.getJSONObject(i).opt("deleted") == null) {
                    newArray.put(array.getJSONObject(i));
                } else if (isRecordToday(array.getJSONObject(i))) {
                    array.getJSONObject(i).put("deleted", true);
                    newArray.put(array.getJSONObject(i));
                }
            }
            // The file is removed once nothing is left to keep.
            if (newArray.length() == 0) {
                FileUtils2.deleteFile("error.json");
            } else
                saveErrors(newArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final synchronized void onHide() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()))
                return;
            if (!FileUtils2.isFileExists(null, "error.json"))
                return;
            JSONArray array = loadErrors();
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).opt("deleted") != null) {
                    // A false flag is removed, which returns the record to pending for the next
                    // upload. True flags stay; a non-boolean value makes getBoolean throw.
                    if (array.getJSONObject(i).getBoolean("deleted") == false) {
                        array.getJSONObject(i).remove("deleted");
                    }
                }
            }
            if (array.length() != 0)
                saveErrors(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
