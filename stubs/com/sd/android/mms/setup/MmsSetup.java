// Stand-in for the MMS library's start-up (it readied the library's settings for the app); here it
// keeps the application context that the library's helpers use.
package com.sd.android.mms.setup;

import android.content.Context;

public class MmsSetup {
    private static Context appContext;

    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        return appContext;
    }
}
