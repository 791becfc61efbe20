/*
 * Runs a login on an AsyncTask worker thread and reports the outcome to a LoginCallback on the
 * main thread. doInBackground returns an error code without logging in when ThrottleGate refuses
 * or no cached login exists; otherwise it times LoginApi.login and keeps its message only on
 * success. onPostExecute resets ThrottleGate, calls the listener, then starts up to two report
 * records and a forced report run.
 */
package com.quararex.login;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.LoginCallback;

import java.util.Date;

public final class UploadTask extends AsyncTask {

    private Context context;

    private LoginCallback listener;

    private String resultData;

    private String requestParam;

    private ReportRecord lastReport = null;

    private ReportRecord pendingReport = null;

    public UploadTask(Context context, LoginCallback listener, String requestParam) {
        this.context = context;
        this.listener = listener;
        this.requestParam = requestParam;
    }

    @Override
    protected final Object doInBackground(Object values[]) {
        Logger.error("", "backg");

        Integer finalErrorCode;
        if (!ThrottleGate.shouldRun()) {
            // Code returned when ThrottleGate refuses this run; no login is attempted and no
            // pending report is made.
            finalErrorCode = -10801019;
        } else {
            if (LoginState.hasCachedLogin(context)) {
                Stopwatch stopwatch = Stopwatch.create().start();
                LoginResult loginResult = LoginApi.login(context, null, requestParam);

                stopwatch.stop();
                // resultData stays null unless the login code is 0, so the listener receives data
                // only on success.
                if (loginResult.code == 0) {
                    resultData = loginResult.message;
                }

                // Records this login call with status -1 when no message was kept and 0 otherwise,
                // along with the stopwatch start and elapsed times.
                this.pendingReport = new ReportRecord(this.context, LoginState.errorCode, "120",
                        stopwatch.getStartTime(), StringUtils.isEmpty(resultData) ? -1 : 0,
                        stopwatch.getElapsedTime(), 1, StringUtils.truncate(resultData));

                finalErrorCode = loginResult.code;
            } else {
                finalErrorCode = -10801005;
            }
        }
        return finalErrorCode;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Integer tmp = (Integer) obj;
        super.onPostExecute(tmp);
        // The gate is reset for every result, including the throttled one.
        ThrottleGate.reset();
        if (tmp.intValue() == 0) {
            listener.onLoginResult(tmp, LoginManager.getErrorMessage(tmp.intValue()), resultData);
        } else {
            listener.onLoginResult(tmp, LoginManager.getErrorMessage(tmp.intValue()), null);
        }

        // When LoginState.errorCode is 15, no overall report is built; otherwise the report spans
        // from LoginState.startTime to now.
        if (LoginState.errorCode != 15) {
            long millis = new Date().getTime() - LoginState.startTime.getTime();

            lastReport = new ReportRecord(this.context, LoginState.errorCode, "0",
                    LoginState.startTime.getTime(), tmp.intValue(), millis, 0, StringUtils.truncate(resultData));
        }

        if (lastReport != null) {
            ReportLauncher.startReport(context, lastReport);
        }

        if (this.pendingReport != null) {
            ReportRecord pending = this.pendingReport;

            if (pending != null && LoginState.errorCode == 15) {
                pending.setContent(pending.getContent() + "");
            }

            ReportLauncher.startReport(context, this.pendingReport);
        }

        // Runs after the individual reports have been started.
        ReportLauncher.startReportForced(context, null);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        Logger.error("", "");
    }

}
