package com.quararex.youni.stats;

import android.content.Context;
import android.os.Process;

import com.quararex.youni.utils.ErrorLogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a throwable with the error log (ErrorLogManager), which uploads it later. As the
 * handler of uncaught exceptions it then ends the process, unless told the error is not fatal.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private boolean fatal = true;

	public CrashReporter(Context context) {
		this.context = context;
	}

	public final void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public final void setKillProcess(boolean kill) {
		setFatal(kill);
	}

	public final void setExitAfterReport(boolean exit) {
		setFatal(exit);
	}

	public final void setExitOnCrash(boolean exit) {
		setFatal(exit);
	}

	public final void uncaughtException(Thread thread, Throwable throwable) {
		StringWriter stack = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stack));
		JSONObject record = new JSONObject();
		try {
			record.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			record.put("thread", thread == null ? "" : thread.getName());
			record.put("package", context.getPackageName());
			record.put("StackTrace", stack.toString());
		} catch (JSONException e) {
			// the fields are plain strings
		}
		ErrorLogManager.getInstance().reportError(record.toString());
		if (fatal) {
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}
}
