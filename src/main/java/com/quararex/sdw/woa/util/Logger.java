/*
 * Sends tagged messages to Android logcat, wrapped in brackets, only while debugEnabled is set;
 * when memoryLogEnabled is set and activityManager is non-null, debug and info calls also log the
 * process's total PSS.
 */
package com.quararex.sdw.woa.util;

import android.app.ActivityManager;
import android.util.Log;

public final class Logger {    
    
    public static boolean debugEnabled;

    public static boolean memoryLogEnabled;

    private static ActivityManager activityManager;
    private static int processPid;

    public static void debugLog(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, "[ " + msg + " ]");
        }
        
        // Memory lines are independent of debugEnabled and are skipped while activityManager is
        // null. The array holds only processPid, so index 0 is that process's single memory entry.
        if (memoryLogEnabled && activityManager != null) {
            Log.i(tag, "process com.quararex.youni mem:"
                    + activityManager
                            .getProcessMemoryInfo(new int[] {
                                processPid
                             })[0]
                    .getTotalPss() + "KB");
        }
    }

    /**
     * Errors pass the same debugEnabled gate and log no memory line.
     */
    public static void errorLog(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, "[ " + msg + " ]");
        }
    }

    public static void infoLog(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, "[ " + msg + " ]");
        }
        
        if (memoryLogEnabled && activityManager != null) {
            Log.i(tag, "process com.quararex.youni mem:"
                    + activityManager
                            .getProcessMemoryInfo(new int[] {
                                processPid
                             })[0]
                    .getTotalPss() + "KB");
        }
    }

}
