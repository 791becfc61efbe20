/*
 * Reacts to SMS backup and restore status broadcasts. It closes the progress dialog, tells the
 * user the outcome through a dialog or a toast, and advances that dialog's progress bar. The owner
 * must call setContext before any broadcast arrives, because every message is built from the
 * stored context rather than the one passed to onReceive. setProgressDialog supplies the dialog
 * whose bar is moved and which is dismissed on completion, failure or busy.
 */
package com.quararex.youni.modules.backup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.quararex.youni.R;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;

public class BSReceiver extends BroadcastReceiver {
    private static final String TAG = BSReceiver.class.getSimpleName();

    private Context context;

    private Dialog progressDialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quararex.youni.action_sms_bs_backing_up_done".equals(action)) {
                // The "count" extra defaults to 0 when the sender omits it, so the success text
                // then reports zero items.
                int count = intent.getIntExtra("count", 0);
                ArchiveHelper.dismissDialog(progressDialog);
                String message = this.context.getString(R.string.sms_bs_backup_success, count);
                YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this.context);
                builder.setMessage(R.string.sms_bs_dlg_title);
                builder.setTitle(message);
                builder.setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            } else if ("com.quararex.youni.action_sms_bs_restoring_done".equals(action)) {
                int count = intent.getIntExtra("count", 0);
                ArchiveHelper.dismissDialog(progressDialog);
                String message = this.context.getString(R.string.sms_bs_restore_success, count);
                ArchiveHelper.showToast(this.context, message);
            } else if ("com.quararex.youni.action_sms_bs_progress".equals(action)) {
                int count = intent.getIntExtra("count", 0);
                int total = intent.getIntExtra("total", 0);
                // This guard keeps the division below from dividing by zero, and it skips updates
                // while no dialog has been set.
                if (progressDialog != null && total > 0 && count >= 0) {
                    ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.progress);
                    // The percentage is an integer rounded down: count 3 of total 12 gives 300 /
                    // 12 = 25.
                    bar.setProgress(count * 100 / total);
                }
            } else if ("com.quararex.youni.action_sms_bs_fail".equals(action)) {
                ArchiveHelper.dismissDialog(progressDialog);
                String msg = this.context.getString(R.string.sms_bs_error_msg)
                        + intent.getStringExtra("fail_msg");
                ArchiveHelper.showToast(this.context, msg);
            } else if ("com.quararex.youni.action_sms_bs_busy".equals(action)) {
                ArchiveHelper.dismissDialog(progressDialog);
                String msg = this.context.getString(R.string.sms_bs_busy_tip);
                ArchiveHelper.showToast(this.context, msg);
            }
        }
    }

    /**
     * This must run before the first broadcast, because onReceive reads this field and not its own
     * context argument.
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Until a dialog is set, progress broadcasts are ignored by the guard in onReceive.
     */
    public final void setProgressDialog(Dialog dialog) {
        this.progressDialog = dialog;
    }

}
