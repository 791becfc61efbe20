package com.quararex.youni.services;

import android.content.Intent;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.modules.backup.NotificationHelper;
import com.quararex.youni.modules.backup.ResultListener;

/**
 * Result listener for a backup run; the time, type and message count are captured when the run
 * starts and used once the result arrives.
 */
final class YouniService$13 implements ResultListener {
    final YouniService service;
    private final long time;
    private final int backupType;
    private final int backupCount;

    YouniService$13(YouniService service, long j, int i, int i2) {
        this.service = service;
        this.time = j;
        this.backupType = i;
        this.backupCount = i2;
    }

    @Override
    public final void onResult(int errorCode, Object obj) {
        int i;
        String temp;
        // Backup state is cleared first, so it is reset whatever the error code turns out to be.
        com.quararex.youni.services.YouniService.updateBackupState(service, null);
        try {
            if (errorCode == 0) {
                service.autoBackupPending = false;
                // The last backup time is stored only on success, and the stored server info is
                // blanked at the same point.
                AppContext.putPreference("key_sms_bs_last_backup_time", String.valueOf(this.time));
                AppContext.putPreference("key_sms_bs_last_backup_info_in_server", "");
                i = this.backupType;
                int i2 = this.backupCount;
                // Type 2 raises a notification at most once per 24 hours (86400000 ms), type 1
                // notifies on every success, and any other type sends a broadcast instead.
                if (i == 2) {
                    long lastNotifyTime = Long.parseLong(AppContext.getPreference("key_sms_bs_last_notify_time", "0"));
                    // notify at most once every 24 hours
                    if (this.time - lastNotifyTime > 86400000) {
                        Intent intent = new Intent(AppContext.getInstance(), BackupActivity.class);
                        intent.putExtra("tab_index", 1);
                        temp = service.getString(R.string.sms_bs_backup_success_notify_msg, new Object[]{Integer.valueOf(i2)});
                        NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent);
                        // The throttle clock moves only when a notification is actually shown.
                        AppContext.putPreference("key_sms_bs_last_notify_time", String.valueOf(this.time));
                    }
                } else if (i == 1) {
                    Intent intent2 = new Intent(AppContext.getInstance(), BackupActivity.class);
                    intent2.putExtra("tab_index", 1);
                    temp = service.getString(R.string.sms_bs_backup_success_notify_msg, new Object[]{Integer.valueOf(i2)});
                    NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent2);
                } else {
                    Intent broadcastIntent = new Intent("com.quararex.youni.action_sms_bs_backing_up_done");
                    broadcastIntent.putExtra("count", i2);
                    service.sendBroadcast(broadcastIntent);
                }
            } else if (errorCode != -2) {
                // -2 is passed over silently, any other code is reported as a failure
                throw new Exception("" + errorCode);
            }
        } catch (Exception ex) {
            Intent intent;
            ex.printStackTrace();
            intent = new Intent("com.quararex.youni.action_sms_bs_fail");
            intent.putExtra("fail_msg", ex.getMessage());
            service.sendBroadcast(intent);
        } finally {
            // The status is reset to 0 in the finally block, so it happens on success, on failure
            // and on -2.
            AppContext.putPreference("key_sms_bs_status", String.valueOf(0));
        }
    }

    @Override
    public final void onProgress(int total, int current) {
        Intent intent = new Intent("com.quararex.youni.action_sms_bs_progress");
        intent.putExtra("count", current);
        intent.putExtra("total", total);
        service.sendBroadcast(intent);
    }
}
