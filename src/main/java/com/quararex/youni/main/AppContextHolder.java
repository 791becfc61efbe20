/*
 * Keeps one Context in a static field: setContext stores it, and getContext, getAppContext and get
 * all return that same reference, null until set.
 */
package com.quararex.youni.main;

import android.content.Context;

public final class AppContextHolder {
    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context get() {
        return appContext;
    }
}
