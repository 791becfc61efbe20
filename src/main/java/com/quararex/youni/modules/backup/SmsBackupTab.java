/*
 * Builds the SMS backup page, wires its auto-backup and restore rows to onClick, and listens for
 * backup broadcasts through a BSReceiver registered in the constructor. Enabling auto backup saves
 * the preference, broadcasts the change and, in an Activity, offers an immediate upload. Accepting
 * the offer checks the account and network first, then broadcasts the upload request and hands a
 * progress dialog to the receiver, which updates it from later broadcasts. The restore row sends
 * the user to registration or login when there is no account, otherwise to contact selection. Each
 * construction registers one receiver, so onDestroy must run once per instance.
 */
package com.quararex.youni.modules.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;

/**
 * SMS backup page: toggles automatic backup, starts an upload and opens the restore screen; its
 * receiver stays registered until onDestroy.
 */
public final class SmsBackupTab implements View.OnClickListener, com.quararex.youni.modules.backup.BackupTab {
    /**
     * Used for inflating, broadcasts, dialogs and starting activities; whether it is an Activity
     * decides if the backup prompt can appear.
     */
    Context context;
    private View view;
    private View autoBackupRow;
    private View restoreRow;
    private CheckBox autoBackupCheckBox;
    /**
     * Created first so it exists by the time it is registered at the end of the constructor; it
     * later receives the progress dialog.
     */
    BSReceiver receiver;
    /**
     * Holds the last progress dialog shown; set only when an upload is started from the prompt.
     */
    YNAlertDialog dialog;

    public SmsBackupTab(Context context) {
        receiver = new BSReceiver();

        this.context = context;
        // Inflated once with no parent; getView hands this same view to the caller every time.
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_tab_backup_sms2, null);

        autoBackupRow = view.findViewById(R.id.auto_backup_sms);
        restoreRow = view.findViewById(R.id.restore_sms);

        autoBackupCheckBox = (CheckBox) view.findViewById(R.id.auto_backup_checkbox);

        // Only these two rows get this listener here, so onClick normally sees their ids.
        autoBackupRow.setOnClickListener(this);
        restoreRow.setOnClickListener(this);
        view.findViewById(R.id.auto_backup_checkbox);

        // Preference is stored as "0" or "1"; a non-numeric value throws here.
        boolean autoBackup = Integer.valueOf(AppContext.getPreference("key_sms_bs_auto_backup", "0"))
                .intValue() != 0;
        autoBackupCheckBox.setChecked(autoBackup);

        // The row handles clicks, so the box is made non-clickable to avoid toggling twice.
        autoBackupCheckBox.setClickable(false);

        // The receiver gets the context before registration, so it already has it when the first
        // broadcast arrives.
        receiver.setContext(context);
        IntentFilter filter = new IntentFilter();
        // The tab sends other actions itself (config update, uploading, cancel) but listens only
        // for these four.
        filter.addAction("com.quararex.youni.action_sms_bs_backing_up_done");

        filter.addAction("com.quararex.youni.action_sms_bs_progress");
        filter.addAction("com.quararex.youni.action_sms_bs_fail");
        filter.addAction("com.quararex.youni.action_sms_bs_busy");

        // Must be matched by onDestroy, or the receiver is leaked.
        context.registerReceiver(receiver, filter);

        Integer.valueOf(AppContext.getPreference("key_sms_bs_status", String.valueOf(0))).intValue();
    }

    /**
     * Unregisters the receiver from the constructor; a second call throws
     * IllegalArgumentException, since it is no longer registered.
     */
    @Override
    public final void onDestroy() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Lifecycle hooks required by BackupTab; this tab does nothing on resume, pause or new intent.
     */
    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onNewIntent(Intent intent) {
    }

    /**
     * Returns the view inflated in the constructor, not a new one.
     */
    @Override
    public final View getView() {
        return view;
    }

    @Override
    public final void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed fall through with no effect.
        switch (v.getId()) {
            case R.id.delete_sms_from_cloud: {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // This only warns when offline; nothing further happens for this id here.
                if ((info == null) || !info.isConnected()) {
                    Toast.makeText(context, R.string.network_unreachable, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.auto_backup_checkbox:
            case R.id.auto_backup_sms: {
                // Flips the current state; the new value is saved and broadcast before any dialog
                // is shown.
                final boolean enable = autoBackupCheckBox.isChecked() ^ true;
                autoBackupCheckBox.setChecked(enable);
                // Stored as the same "1" or "0" strings the constructor parses back with
                // Integer.valueOf.
                AppContext.putPreference("key_sms_bs_auto_backup", enable ? "1" : "0");
                // Sent when disabling as well as enabling, so receivers learn of both changes.
                context.sendBroadcast(new Intent("com.quararex.youni.action_sms_bs_update_auto_config"));

                // Dialogs need an Activity context, so with any other context the setting changes
                // without a prompt.
                if (enable && (context instanceof Activity)) {
                    YNAlertDialog.Builder builder = new YNAlertDialog.Builder(context);
                    builder.setMessage(R.string.sms_bs_dlg_title);
                    builder.setTitle(R.string.sms_bs_backup_msg);
                    builder.setNegativeButton(R.string.message_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Declining still records the current time as the last backup
                                    // time.
                                    AppContext.putPreference("key_sms_bs_last_backup_time",
                                            String.valueOf(System.currentTimeMillis()));
                                }
                            });

                    builder.setPositiveButton(R.string.sms_bs_backup_btn_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // No own phone number means no account yet, so registration or
                                    // login comes first.
                                    if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                                        // needsRegiste chooses between the registration screen and
                                        // the login screen; no upload is started on this path,
                                        // although auto backup stays enabled.
                                        if (RegistActivity.needsRegiste(context)) {
                                            Intent intent = new Intent(context, RegistActivity.class);
                                            context.startActivity(intent);
                                        } else {
                                            RegisterManager.getInstance();
                                            RegisterManager.launchLoginActivity(context, true);
                                        }

                                    } else if (!ViewUtils.isNetworkAvailable(context)) {
                                        // Without a network only a toast is shown; the preference
                                        // saved above is not rolled back.
                                        ArchiveHelper.showToast(context, R.string.update_network_error);

                                    } else {
                                        // The upload itself is started by the broadcast; this
                                        // dialog only shows its progress.
                                        Intent intent = new Intent("com.quararex.youni.action_sms_bs_uploading");
                                        context.sendBroadcast(intent);

                                        String message = context.getString(R.string.sms_bs_backup_progress_msg);
                                        // Inflated with no parent because the progress dialog's
                                        // setView supplies the container.
                                        View progressView = LayoutInflater.from(context).inflate(
                                                R.layout.sms_bs_progress, null);

                                        ((TextView) progressView.findViewById(R.id.message)).setText(message);
                                        ((ProgressBar) progressView.findViewById(R.id.progress)).setProgress(0);

                                        YNAlertDialog.Builder progressBuilder = new YNAlertDialog.Builder(context);
                                        progressBuilder.setMessage(R.string.sms_bs_dlg_title);
                                        progressBuilder.setView(progressView);
                                        progressBuilder.setNegativeButton(R.string.sms_bs_restore_progress_btn_bg,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog2, int which2) {
                                                        // Keeps the upload running in the background, while
                                                        // the other button cancels it.
                                                        Intent intent = new Intent("com.quararex.youni.action_sms_bs_cancel_bg");
                                                        context.sendBroadcast(intent);
                                                    }
                                                });

                                        // Broadcasts a cancel, the counterpart of the background
                                        // option above.
                                        progressBuilder.setPositiveButton(R.string.alert_dialog_cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog2, int which2) {
                                                        Intent intent = new Intent("com.quararex.youni.action_sms_bs_cancel");
                                                        context.sendBroadcast(intent);
                                                    }
                                                });

                                        // Replaces any earlier reference; a previously shown
                                        // progress dialog is not dismissed here.
                                        SmsBackupTab.this.dialog = progressBuilder.show();
                                        // The receiver updates and closes this dialog from the
                                        // progress, done, fail and busy broadcasts.
                                        receiver.setProgressDialog(SmsBackupTab.this.dialog);
                                    }
                                }
                            });

                    // Reached only when enabling from an Activity; the event is logged as soon as
                    // the prompt is shown, before the user answers it.
                    builder.show();
                    EventLogger.logEvent(context, "sms_bs_auto_backup", null);
                }
                break;
            }
            // Restore follows the same account check as the upload prompt, but needs no network
            // check here.
            case R.id.restore_sms: {
                // Restoring needs an account; the click is logged only on this sign-in path.
                if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
                    if (RegistActivity.needsRegiste(context)) {
                        Intent intent = new Intent(context, RegistActivity.class);
                        context.startActivity(intent);
                    } else {
                        RegisterManager.getInstance();
                        RegisterManager.launchLoginActivity(context, true);
                    }
                    EventLogger.logEvent(context, "sms_bs_restore_click", null);
                } else {
                    // With an account present, opens BackUpContactSelectActivity straight away and
                    // logs no event.
                    context.startActivity(new Intent(context, BackUpContactSelectActivity.class));
                }
                // Ends the restore case; the switch has no default branch.
                break;
            }
        }
    }
}
