/*
 * Holds process-wide static state for scheduled sending and decides when to show its tip. Each
 * set* method fills a group of public fields guarded by its own boolean, and resetSendAtTimeState
 * clears six flags. Tip bookkeeping combines SharedPreferences counters with two append-only text
 * files in a send_at_time_tip directory under the app's files dir. ShowTipBeforeData holds one
 * number per line and is loaded once into showTipList. CancelTipTodayData receives a number and
 * date per cancelled contact. Numbers without a MUC domain go through
 * PhoneNumberUtils2.formatNumber before any lookup or write, so stored and queried forms match.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendAtTimeTip {

    private static final String TAG = SendAtTimeTip.class.getSimpleName();

    /**
     * Built once when the class loads, so AppContext.getInstance() must already return a context
     * by then. The path is <filesDir>/youni/send_at_time_tip.
     */
    private static final String tipDataDir = new StringBuilder(String.valueOf(AppContext.getInstance().getFilesDir().getAbsolutePath())).append(File.separator).append("youni").append(File.separator).append("send_at_time_tip").toString();
    /**
     * Cache of numbers read from or appended to ShowTipBeforeData. Only the one-time load clears
     * it.
     */
    private static ArrayList<String> showTipList = new ArrayList<String>();
    /**
     * Set as soon as the first load starts, even if reading then fails, so the file is read at
     * most once per process.
     */
    private static boolean showTipLoaded = false;
    /**
     * Grows in recordCancelTip only when the computed date equals lastCancelDate.
     */
    private static ArrayList<String> cancelTipList = new ArrayList<String>();
    private static Map<String, Integer> tipCounts;
    /**
     * Compared with the computed date in recordCancelTip; while it is null no date matches.
     */
    private static String lastCancelDate;

    static {
        tipCounts = new HashMap<String, Integer>();
        // mkdirs also creates missing parents, and its result is ignored. If the directory is
        // still absent, later createNewFile calls fail and only log.
        new File(tipDataDir).mkdirs();
    }

    /* sendAtTime状态 */
    public static boolean sendAtTimeSet = false;
    public static String sendAtTimeNumber = null;
    public static int sendAtTimeId = -1;
    public static String sendAtTimeText = null;

    /* alias的text */
    public static boolean sendAtTimeFlag = false;
    public static String sendAtTimeAlias = null;

    /* callLog相关数据 */
    public static boolean sendAtTimeCallSet = false;
    public static int sendAtTimeCallId = -1;
    public static String sendAtTimeCallFrom = null;
    public static String sendAtTimeCallTo = null;

    /* 标签数据 */
    public static boolean wasSetFlag = false;
    public static String wasSetFirst = null;
    public static String wasSetSecond = null;

    /* 收件人的Uri和tag */
    public static boolean hasRecipients = false;
    public static List<Uri> recipientUris = null;
    public static String recipientTag = null;

    /* 群发信息 */
    public static boolean hasMultiSend = false;
    public static String multiSendFirst = null;
    public static String multiSendSecond = null;
    public static int multiSendId = -1;
    public static String multiSendTag = null;

    /* 普通消息 */
    public static boolean hasPlainSet = false;
    public static String plainFirst = null;
    public static String plainSecond = null;

    /* 是否取消了sendAtTime */
    public static boolean hasCancelled = false;

    /* 次数记录的键 */
    private static String cancelTimeKey = "send_at_time_first_canceled_time";
    private static String okKey = "send_at_time_ok";

    /**
     * 单条定时发送的静态变量设置
     */
    public static void setSendAtTime(String number, int id, String text) {
        sendAtTimeSet = true;
        // Clears hasMultiSend so a single schedule replaces a pending multi-send.
        // setSendAtTimeMulti does not clear sendAtTimeSet in return.
        hasMultiSend = false;
        sendAtTimeNumber = number;
        sendAtTimeId = id;
        sendAtTimeText = text;
    }

    /**
     * alias的静态变量设置
     */
    public static void setSendAtTimeAlias(String text) {
        sendAtTimeFlag = true;
        sendAtTimeAlias = text;
    }

    /**
     * callLog的静态变量设置
     */
    public static void setSendAtTimeCall(int id, String from, String to) {
        sendAtTimeCallSet = true;
        sendAtTimeCallId = id;
        sendAtTimeCallFrom = from;
        sendAtTimeCallTo = to;
    }

    /**
     * 标签的静态变量设置
     */
    public static void setSendAtTimeLabel(String first, String second) {
        wasSetFlag = true;
        wasSetFirst = first;
        wasSetSecond = second;
    }

    /**
     * 收件人Uri的静态变量设置
     */
    public static void setSendAtTimeUris(List<Uri> uris, String tag) {
        hasRecipients = true;
        // Keeps the caller's list reference, so later changes the caller makes to that list show
        // through here.
        recipientUris = uris;
        recipientTag = tag;
    }

    /**
     * 群发消息的静态变量设置
     */
    public static void setSendAtTimeMulti(String first, String second, int id, String tag) {
        hasMultiSend = true;
        multiSendFirst = first;
        multiSendSecond = second;
        multiSendId = id;
        multiSendTag = tag;
    }

    /**
     * 普通消息的静态变量设置
     */
    public static void setSendAtTimePlain(String first, String second) {
        hasPlainSet = true;
        plainFirst = first;
        plainSecond = second;
    }

    public static void markSendAtTimeFlag() {
        // Only resetSendAtTimeState sets this back to false.
        hasCancelled = true;
    }

    public static void recordCancelTip(Context context, String[] contacts) {
        // The cancel counter rises by one per call, whatever contacts holds. commit writes
        // synchronously before the loop.
        SharedPreferences preferences = ActivityStack.getUiPreferences(context);
        int times = preferences.getInt(cancelTimeKey, 0);
        preferences.edit().putInt(cancelTimeKey, ++times).commit();

        // With null contacts, only the counter changes.
        if (contacts != null) {
            for (String number : contacts) {
                if (!MucHelper.hasMucDomain(number)) {
                    number = PhoneNumberUtils2.formatNumber(number);
                }
                Calendar calendar = Calendar.getInstance();
                // Shifting back 12 hours makes the date roll over at noon. At 11:00 on the 5th the
                // key uses the 4th; at 13:00 it uses the 5th.
                calendar.setTimeInMillis(System.currentTimeMillis() - 12L * 60L * 60L * 1000L);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, hence the +1; the layout comes from the
                // format_pick_date string resource.
                String key = context.getString(R.string.format_pick_date, year, month + 1, day);
                if (key.equals(lastCancelDate)) {
                    cancelTipList.add(number);
                }
                File tipIdFile = new File(tipDataDir, "CancelTipTodayData");
                if (!tipIdFile.exists()) {
                    try {
                        tipIdFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Skips the write silently if creation failed or the file is not writable.
                if (tipIdFile.exists() && tipIdFile.canWrite()) {
                    FileWriter fileWriter = null;
                    try {
                        // Append mode keeps earlier entries. Each entry starts with a newline, so
                        // a new file begins with an empty line, and the number and date are
                        // separated by a tab.
                        fileWriter = new FileWriter(tipIdFile, true);
                        fileWriter.append("\n" + number + "\t" + key);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileWriter != null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    public static boolean isCancelTipTime() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same 12-hour shift as recordCancelTip. Shifted hours 10 through 19 correspond
        // to real times 22:00 through 07:59.
        calendar.setTimeInMillis(System.currentTimeMillis() - 12L * 60L * 60L * 1000L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 10 && hour < 20) {
            return true;
        } else {
            return false;
        }
    }

    /* 是否已显示过Tip：-1未读取，0未显示，1已显示 */
    private static int promptState = -1;

    /**
     * 判断定时发送是否需要显示Tip
     * 
     * @param context
     * @return true:需要显示；false:不需要显示
     */
    public static boolean shouldPromptSendAtTime(Context context) {
        // Caches the preference after the first read, so later calls skip SharedPreferences. A
        // change to that key made outside markPromptShown is not seen.
        if (promptState == -1) {
            SharedPreferences preferences = ActivityStack.getUiPreferences(context);
            promptState = preferences.getInt("prompt_send_at_time", 0);
        }
        // Any stored value other than 0, such as 1 from markPromptShown, means no prompt.
        if (promptState == 0) {
            return true;
        }
        return false;
    }

    public static void markPromptShown(Context context) {
        SharedPreferences preferences = ActivityStack.getUiPreferences(context);
        preferences.edit().putInt("prompt_send_at_time", 1).commit();

        // Updating the cache with the preference makes shouldPromptSendAtTime return false
        // immediately.
        promptState = 1;
    }

    /* 提示次数是否已达上限 */
    public static boolean hasReachedPromptLimit(Context context) {
        SharedPreferences preferences = ActivityStack.getUiPreferences(context);
        int promptTimes = preferences.getInt("prompt_send_at_time_times", 0);
        // Counts come from both countPrompt methods, so after three calls (stored value 3) this
        // returns true.
        if (promptTimes >= 3) {
            return true;
        }
        return false;
    }

    public static void countPromptAndSave(String number, Context context) {
        SharedPreferences preferences = ActivityStack.getUiPreferences(context);
        int promptTimes = preferences.getInt("prompt_send_at_time_times", 0);
        // The counter rises once per call, not once per number. countPromptsAndSave with five
        // numbers also adds only one.
        preferences.edit().putInt("prompt_send_at_time_times", ++promptTimes).commit();
        saveTipShown(number);
    }
    public static void countPromptsAndSave(String[] numbers, Context context) {
        SharedPreferences preferences = ActivityStack.getUiPreferences(context);
        int promptTimes = preferences.getInt("prompt_send_at_time_times", 0);
        preferences.edit().putInt("prompt_send_at_time_times", ++promptTimes).commit();
        for (String number : numbers) {
            saveTipShown(number);
        }
    }

    public static boolean isTipShown(String number) {
        // Same normalization as saveTipShown, so lookups compare against lines in the same form.
        if (!MucHelper.hasMucDomain(number)) {
            number = PhoneNumberUtils2.formatNumber(number);
        }
        if (!showTipList.contains(number)) {
            File tipIdFile;
            // The file is loaded only once per process; after that, numbers missing from the list
            // are not looked up on disk again.
            if ((tipIdFile = new File(tipDataDir, "ShowTipBeforeData")).exists() && tipIdFile.canRead() && !showTipLoaded) {
                // Drops any entries added before the load, letting the file contents replace them.
                showTipList.clear();
                showTipLoaded = true;
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(tipIdFile);
                    bufferedReader = new BufferedReader(fileReader);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Trimming removes stray spaces. Blank lines add empty strings to the
                        // list.
                        showTipList.add(line.trim());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (showTipList.contains(number))
            return true;
        return false;
    }

    private static void saveTipShown(String number) {
        // Forces the one-time load first, so the duplicate check below sees the file's contents
        // and does not append a number already stored there.
        isTipShown(number);
        if (!MucHelper.hasMucDomain(number)) {
            number = PhoneNumberUtils2.formatNumber(number);
        }
        if (!showTipList.contains(number)) {
            // The cache is updated even if the file write below fails, so the number counts as
            // shown until the process restarts.
            showTipList.add(number);
            File tipIdFile = new File(tipDataDir, "ShowTipBeforeData");
            if (!tipIdFile.exists()) {
                try {
                    tipIdFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tipIdFile.exists() && tipIdFile.canWrite()) {
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(tipIdFile, true);
                    // Writes one number per line, the format isTipShown reads back.
                    fileWriter.append(number + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static void resetSendAtTimeState() {
        // Clears six flags only. The data fields, hasRecipients and hasPlainSet keep their values.
        sendAtTimeSet = false;
        hasMultiSend = false;
        sendAtTimeFlag = false;
        sendAtTimeCallSet = false;
        wasSetFlag = false;
        hasCancelled = false;
    }
}
