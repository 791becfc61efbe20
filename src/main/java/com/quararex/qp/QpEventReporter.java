/*
 * Forwards an event name and action to EventLogger, using the application context.
 */
package com.quararex.qp;

import android.content.Context;

import com.quararex.youni.stats.EventLogger;

public final class QpEventReporter {

    public static void report(Context context, String event, String action) {
        EventLogger.log(context.getApplicationContext(), event, action);
    }

}
