/*
 * Adds a start method to AsyncTask that runs tasks in parallel on the shared thread pool from API
 * level 11 (Honeycomb) onward and calls plain execute on older releases. It also adds a helper
 * that cancels a task only while it is running.
 */
package com.quararex.qp.api3;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class CompatAsyncTask<Params, Progress, Result> extends
AsyncTask<Params, Progress, Result> {
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void executeCompat(Params... params) {
        // From API 11 onward, plain execute runs tasks one at a time, so the pool executor is
        // chosen to let tasks overlap.
        boolean isAfter11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        if (isAfter11) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }
    
    public static void cancelTask(AsyncTask task) {
        if (task != null) {
            // A task that is still PENDING or already FINISHED is left alone. cancel(true) may
            // interrupt the worker thread.
            if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        }
    }
    
}
