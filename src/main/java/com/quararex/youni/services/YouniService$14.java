package com.quararex.youni.services;

import android.content.Intent;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.modules.backup.BackupManager;
import com.quararex.youni.modules.backup.BackupMessage;
import com.quararex.youni.modules.backup.BackupStatus;
import com.quararex.youni.modules.backup.NotificationHelper;
import com.quararex.youni.modules.backup.ResultListener;

import java.util.LinkedList;

/**
 * Result listener for a restore run. The result is handled on a new thread, so appending messages
 * does not block the caller.
 */
final class YouniService$14 implements ResultListener {
    final YouniService service;
    private final BackupManager backupManager;

    YouniService$14(YouniService service, BackupManager backupManager) {
        this.service = service;
        this.backupManager = backupManager;
    }

    @Override
    public final void onResult(final int errorCode, final Object result) {
        new Thread() {
            @Override
            public final void run() {
                Intent intent;
                com.quararex.youni.services.YouniService.updateBackupState(service, null);
                try {
                    if (errorCode == 0) {
                        // On success the result must be a BackupStatus, or the cast throws and the
                        // run is reported as a failure.
                        BackupStatus status = (BackupStatus) result;
                        LinkedList<BackupMessage> msgs = backupManager.getMessages();
                        status.getProgress();
                        // A null message list counts as 0, and nothing is appended.
                        int count = msgs != null ? msgs.size() : 0;
                        if (count > 0) {
                            YouniService.appendBackupMessages(service, msgs);
                        }
                        // If the restore was cancelled, no notice is given at all. If it was sent
                        // to the background, a notification is shown; otherwise a broadcast goes
                        // out.
                        if (!service.isBackupCancelled()) {
                            if (service.isBackupCancelledToBackground()) {
                                Intent intent2 = new Intent(AppContext.getInstance(), BackupActivity.class);
                                intent2.putExtra("tab_index", 1);
                                String temp = service.getString(R.string.sms_bs_restore_success, new Object[]{Integer.valueOf(count)});
                                NotificationHelper.showNotification(AppContext.getInstance(), temp, "", intent2);
                            } else {
                                Intent broadcastIntent = new Intent("com.quararex.youni.action_sms_bs_restoring_done");
                                broadcastIntent.putExtra("count", count);
                                service.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else if (errorCode != -2) {
                        throw new Exception("" + errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    intent = new Intent("com.quararex.youni.action_sms_bs_fail");
                    intent.putExtra("fail_msg", e.getMessage());
                    service.sendBroadcast(intent);
                } finally {
                    // The status is reset to 0 on every path, as it is for backup.
                    AppContext.putPreference("key_sms_bs_status", String.valueOf(0));
                }
            }
        }.start();
    }

    @Override
    public final void onProgress(int total, int current) {
        Intent intent = new Intent("com.quararex.youni.action_sms_bs_progress");
        intent.putExtra("count", current);
        // Dividing by 0.5 doubles the total, so the reported count covers only half of the range,
        // e.g. total 50 is sent as 100.
        intent.putExtra("total", (int) (((double) total) / 0.5d));
        service.sendBroadcast(intent);
    }
}
