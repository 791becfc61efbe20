package com.quararex.login;

import android.content.Context;

import com.quararex.login2.LoginManager;
import com.quararex.login.callback.LoginCallback;

public final class AutoLoginTask implements Runnable {
    final Context context;
    final boolean pwdAuto;
    final LoginCallback callback;
    final boolean extraFlag;
    final String account;
    final boolean mobileAutoEnabled;

    public AutoLoginTask(Context context, boolean pwdAuto,
                         LoginCallback callback, boolean smsLogging, String account,
                         boolean mobileAutoEnabled) {
        this.context = context;
        this.pwdAuto = pwdAuto;
        this.callback = callback;
        this.extraFlag = smsLogging;
        this.account = account;
        this.mobileAutoEnabled = mobileAutoEnabled;
    }

    @Override
    public final void run() {
        // Config must be loaded before any LoginState check reads it.
        ConfigUtils.load(this.context);
        if ((this.pwdAuto) && (LoginState.hasPhoneNumber(this.context))) {
            Logger.debug("OpenAPI", "pwdauto");
            AutoTestReporter.markAutoLoginPending();
            // The shared errorCode is set before each task starts, so that task sees which route
            // started it.
            LoginState.errorCode = 402;
            new PtLoginTask(this.context, new LoggingSessionCallback(this.callback), false, false,
                    new PtLoginService(null, null, this.context, this.account, true, false, false))
                    .execute(new String[0]);
        } else if ((this.mobileAutoEnabled) && (LoginState.hasCachedLogin(this.context))) {
            Logger.debug("OpenAPI", "mobileauto");
            LoginState.errorCode = 401;
            new UploadTask(this.context, this.callback, this.account).execute(new String[0]);
        } else if ((this.mobileAutoEnabled) && (LoginState.hasSession(this.context))) {
            Logger.debug("OpenAPI", "expauto");
            LoginState.errorCode = 43;
            new LoginTask2(this.context, this.callback, this.account).execute(new String[0]);
        } else {
            Logger.debug("OpenAPI", "noauto");
            int errorCode = LoginState.getErrorCode(this.context);
            String errorMsg = LoginManager.getErrorMessage(errorCode);
            // The callback always gets an answer on this path, even when no report follows.
            this.callback.onLoginResult(errorCode, errorMsg, null);
            // Checks the static errorCode, not the local value from getErrorCode. When it is 15,
            // no failure report is sent.
            if (LoginState.errorCode == 15) {
                return;
            }
            ReportLauncher.startReportForced(this.context, new ReportRecord(
                    this.context, 40, "0",
                    System.currentTimeMillis(), errorCode, 0L, 0));
        }
    }
}
