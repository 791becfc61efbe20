package com.quararex.login;

import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task that polls for an SMS code received since the login task started. It stops on success
 * or after a time limit.
 */
final class SmsCodePollTask extends TimerTask {
    final CustomMobileLoginTask task;

    SmsCodePollTask(CustomMobileLoginTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        String smsCode = LoginApi.findSmsCode(task.context, task.startTime);
        if (StringUtils.isNotBlank(smsCode)) {
            Logger.info("CustomMobileLoginTask", "smsCode " + smsCode);
            // Elapsed milliseconds from the task start to the moment the code was found, sent with
            // the report.
            long timeSpent = new Date().getTime()
                    - task.startTime;
            ReportLauncher.startReportForced(task.context, new ReportRecord(
                    task.context, LoginState.errorCode, "130",
                    task.startTime, 0, timeSpent, 0, null, "",
                    task.errorDetail + smsCode, "", "",
                    task.token, task.mobileNum));
            CustomMobileLoginTask.finish(task, false);
            cancel();
        }
        // Stop polling after 30 minutes.
        if (System.currentTimeMillis() - task.startTime > 1800000L) {
            CustomMobileLoginTask.finish(task, false);
            cancel();
        }
    }
}
