/*
 * Runs the contact backup tab: it inflates the tab layout, wires its rows and dialogs, and talks
 * to the contacts backup work almost entirely through broadcast intents. Clicks and dialogs send
 * request actions such as backup, restore, delete, get last backup info, set auth phone and get
 * auth backup. One receiver then handles the matching START, FINISHED and progress actions. The
 * receiver and updateForStatus share the status and dialogState fields: status decides which rows
 * are enabled and which spinners show, and dialogState records which dialog is waiting for
 * last-backup info. The constructor registers the receiver and binds ContactsService, and
 * onDestroy undoes both, so each panel needs exactly one onDestroy. Authorization numbers are kept
 * in the "ui" SharedPreferences file.
 */
package com.quararex.youni.modules.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsContactSyncHelpActivity;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.services.IContactsService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

/**
 * Acts as its own key listener for every dialog it builds, as the click listener for all tab rows,
 * and as the BackupTab the host asks for its view and lifecycle callbacks.
 */
public class ContactBackupPanel implements DialogInterface.OnKeyListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BackupTab {

    private static final String TAG = ContactBackupPanel.class.getSimpleName();

    /**
     * Holds the progress dialog opened on RESTORE_CONTACTS_START or GET_AUTH_BACKUP_START; any
     * earlier one is dismissed before it is replaced, so at most one is on screen.
     */
    private Dialog progressDialog = null;

    /**
     * Set when the service connects and cleared on disconnect and in onDestroy; the shown code
     * only uses it inside onServiceConnected.
     */
    private IContactsService backupService = null;
    /**
     * Stays -1 until the service connects or updateForStatus runs; onResume treats -1 as "disable
     * everything". The receiver passes 1 on backup start, 2 on restore start, 3 on delete start, 4
     * while last-backup info is fetched, 5 on auth start, and 0 after every handled FINISHED
     * action; click handlers pass 6 and 7.
     */
    private int status = -1;
    /**
     * Computed once here from the self phone number, then refreshed on REGISTER_SUCCEEDED and in
     * onResume; updateForStatus does nothing while this is false.
     */
    private boolean registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());

    /**
     * The backup confirm dialog from showBackupDialog; the GET_LAST_BACKUP_INFO_FINISHED branch
     * fills it in only while dialogState is 0 and it is still showing.
     */
    private Dialog firstBackupDialog = null;
    /**
     * 保存恢复功能 可能的实例状态内容
     * 0 - first backup
     * 1 - restore
     * -1 - none
     */
    private int dialogState = -1;
    /**
     * The restore wait dialog from showRestoreDialog; when last-backup info arrives with
     * dialogState 1, the receiver either starts the restore and closes it, or leaves it open with
     * a message.
     */
    private Dialog restoreDialog = null;

    /**
     * Kept only so that a second tap on the delete row dismisses the previous confirm dialog
     * before showing a new one.
     */
    private Dialog deleteDialog = null;
    private Dialog authDialog = null;
    // 上次备份的状态
    private int lastBackupState = 0;
    /**
     * Shown while a SET_AUTH_PHONE request is pending; the SET_AUTH_PHONE_FINISHED branch applies
     * the result only while this dialog is still showing.
     */
    Dialog authProgressDialog = null;
    /**
     * The wait dialog opened by the restore-from-number flow; it is dismissed on both
     * GET_AUTH_BACKUP_START and GET_AUTH_BACKUP_FINISHED.
     */
    Dialog getAuthDialog = null;
    /**
     * Records whether bindService succeeded, so onDestroy calls unbindService only for a binding
     * that exists and only once.
     */
    private boolean serviceBound = false;
    /**
     * On connect, the binder is wrapped as an IContactsService proxy and its contact count is
     * pushed into the tab state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            backupService = IContactsService.ContactsServiceStub.asInterface(service);
            try {
                // The remote count is stored as status and applied directly. A count of 0 takes
                // updateForStatus's idle branch and enables the rows. Counts of 1 to 3 take the
                // matching busy branch, and larger counts get only the common checks.
                status = backupService.getContactCount();
                updateForStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped; status and the row states stay as they were when the
            // service went away.
            backupService = null;
        }
    };

    /**
     * Dispatches purely on the action string, and each action is listed in the constructor's
     * filter. The handled FINISHED branches end with updateInfo and updateForStatus(0), which puts
     * the rows back into their idle layout.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A restore has begun: the rows are locked with status 2, and a fresh indeterminate
            // progress dialog replaces any earlier one.
            if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_START")) {
                updateForStatus(2);
                if (isDialogShowing(progressDialog)) {
                    progressDialog.dismiss();
                }
                Dialog dialog = new Dialog(activity, R.style.SyncDialogStyle);
                dialog.setContentView(R.layout.contact_sync_progress_dialog);
                // The close button only asks for an interrupt; the dialog stays up until
                // RESTORE_CONTACTS_PROGRESS_FINISHED or RESTORE_CONTACTS_INTERRUPTED dismisses it.
                dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST");
                        activity.sendBroadcast(intent);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // 点击runtime的返回键时，发送中断恢复请求
                        Intent intent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST");
                        activity.sendBroadcast(intent);
                    }
                });
                ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
                progressBar.setIndeterminate(true);
                // The dialog is not cancelable, and the shared onKey handler swallows the search
                // key while it is up.
                dialog.setCancelable(false);
                dialog.setOnKeyListener(ContactBackupPanel.this);
                progressDialog = dialog;
                progressDialog.show();

            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_FINISHED")) {
                int status = intent.getIntExtra("status", -1);
                // restore finished
                if (isDialogShowing(progressDialog)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                updateInfo();
                updateForStatus(0);
            } else if (action.equals("com.quararex.youni.action.BACKUP_CONTACTS_START")) {
                // START actions for backup and delete only lock the rows and show a spinner; their
                // FINISHED partners refresh the info block and return to status 0.
                updateForStatus(1);

            } else if (action.equals("com.quararex.youni.action.BACKUP_CONTACTS_FINISHED")) {
                int status = intent.getIntExtra("status", -1);
                // backup finished
                updateInfo();
                updateForStatus(0);

            } else if (action.equals("com.quararex.youni.action.DELETE_CONTACTS_START")) {
                updateForStatus(3);

            } else if (action.equals("com.quararex.youni.action.DELETE_CONTACTS_FINISHED")) {
                int status = intent.getIntExtra("status", -1);
                // delete finished
                updateInfo();
                updateForStatus(0);
            } else if (action.equals("com.quararex.youni.action.GET_LAST_BACKUP_INFO_START")) {
                // Status 4 matches none of updateForStatus's branches, so only the common rules
                // run: auto sync stays enabled and the two number rows are disabled.
                updateForStatus(4);

            } else if (action.equals("com.quararex.youni.action.GET_LAST_BACKUP_INFO_FINISHED")) {
                // dialogState sends the reply to whichever dialog asked for it and is reset to -1
                // afterwards. That reset is the only thing that lets showBackupDialog or
                // showRestoreDialog open a dialog again.
                if (dialogState == 0) { // first backup diag 显示
                    if (isDialogShowing(firstBackupDialog)) {
                        int status = intent.getIntExtra("status", -1);
                        // The dialog's buttons are enabled and the fetching indicator is hidden
                        // only now that the info has arrived.
                        firstBackupDialog.findViewById(R.id.ok).setEnabled(true);
                        firstBackupDialog.findViewById(R.id.cancel).setEnabled(true);
                        firstBackupDialog.findViewById(R.id.fetching).setVisibility(View.GONE);

                        final ViewGroup backupInfoGroup = (ViewGroup) firstBackupDialog.findViewById(R.id.backup_info);
                        final TextView backupInfoMsg = (TextView) firstBackupDialog.findViewById(R.id.backup_info_msg);
                        String text = "";

                        // Reply status 0 means a backup exists, 2 means none, and a negative value
                        // means an error. For example, with status 0 and a local md5 equal to the
                        // reply's md5sum, ignoring case, the backup is already current: OK is
                        // hidden, cancel is relabeled as OK, and the restore prompt and
                        // auto-backup flags are cleared.
                        if (status == 0) {
                            // show last backup time
                            long lastBackupTime = intent.getLongExtra("last_backup_time", 0);
                            String md5sum = intent.getStringExtra("md5sum");
                            String md5 = ContactBackupRestore.getLocalContactsMd5(activity);
                            // The isEmpty check keeps a missing local checksum from counting as a
                            // match, so the code falls through to showing the last backup time.
                            if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(md5sum)) {
                                firstBackupDialog.findViewById(R.id.ok).setVisibility(View.GONE);
                                firstBackupDialog.findViewById(R.id.midSpacer).setVisibility(View.GONE);
                                TextView cancel = (TextView) firstBackupDialog.findViewById(R.id.cancel);
                                if (cancel != null) {
                                    cancel.setText(R.string.alert_dialog_ok);
                                }
                                text = activity.getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto_md5_same);
                                ContactBackupRestore.setNeedPromptRestore(false);
                                ContactBackupRestore.setAutoBackingUp(0);
                                QidianTaskHelper.dispatchTask(activity, "10", true);
                            } else {
                                // A different checksum shows the backup time in the message, and
                                // the OK button stays available to start a new backup.
                                String formattedBackupTime = ContactBackupRestore.formatDate(lastBackupTime);
                                text = ContactBackupRestore.format(activity.getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto), formattedBackupTime);

                            }
                        } else if (status == 2) { // no backup
                            text = activity.getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto_nobackup);
                        } else if (status < 0) { // error
                            // On error only the relabeled cancel button is left, so the user can
                            // close the dialog but cannot start a backup from it.
                            text = activity.getString(R.string.settings_contact_sync_msg_fail_getting_info);
                            firstBackupDialog.findViewById(R.id.ok).setVisibility(View.GONE);
                            firstBackupDialog.findViewById(R.id.midSpacer).setVisibility(View.GONE);
                            TextView cancel2 = (TextView) firstBackupDialog.findViewById(R.id.cancel);
                            if (cancel2 != null) {
                                cancel2.setText(R.string.alert_dialog_ok);
                            }
                        }

                        // The info group is shown whenever the message view exists. For reply
                        // values not matched above, the text stays empty but the group is still
                        // made visible.
                        if (backupInfoMsg != null) {
                            backupInfoMsg.setText(text);
                            backupInfoGroup.setVisibility(View.VISIBLE);
                        }
                    }
                    dialogState = -1;
                } else if (dialogState == 1) { // restore diag 显示
                    // dismiss becomes true only when a restore request is actually sent, so
                    // dialogs that show a message stay open.
                    boolean dismiss = false;
                    if (isDialogShowing(restoreDialog)) {
                        int status = intent.getIntExtra("status", -1);
                        restoreDialog.findViewById(R.id.fetching).setVisibility(View.GONE);
                        restoreDialog.findViewById(R.id.ok).setEnabled(true);
                        final ViewGroup backupInfoGroup = (ViewGroup) restoreDialog.findViewById(R.id.backup_info);
                        final TextView backupInfoMsg = (TextView) restoreDialog.findViewById(R.id.backup_info_msg);
                        String text = "";
                        // Restore is the default. A status 0 reply with a new checksum, a status 2
                        // reply, and any unmatched status all send RESTORE_CONTACTS and close the
                        // dialog.
                        boolean doRestore = true;
                        if (status == 0) {
                            // show last backup time
                            long lastBackupTime = intent.getLongExtra("last_backup_time", 0);
                            long curTime = ContactBackupRestore.getBackupTimestamp();
                            String md5 = ContactBackupRestore.getLocalContactsMd5(activity);
                            String lastConfirmedMD5 = ContactBackupRestore.getLastRestoreMd5();

                            String md5sum = intent.getStringExtra("md5sum");
                            // && binds tighter than ||, so this reads: the local md5 equals the
                            // server md5sum, or (the backup time equals the stored timestamp and
                            // the local md5 equals the last confirmed restore md5). If either
                            // holds, the restore is skipped and the "already same" message is
                            // shown.
                            if (md5.equalsIgnoreCase(md5sum) || lastBackupTime == curTime && md5.equalsIgnoreCase(lastConfirmedMD5)) {
                                // 这里如果当前返回的md5与提示框中返回的md5一致则提示
                                // 使用当前本地的md5比较，如果与最后一次确认的md5一致，则认为同一份备份
                                text = activity.getString(R.string.settings_contact_sync_msg_content_restore_md5_same);
                                if (backupInfoMsg != null) {
                                    backupInfoMsg.setText(text);
                                    backupInfoGroup.setVisibility(View.VISIBLE);
                                }
                                doRestore = false;
                                ContactBackupRestore.setNeedPromptRestore(false);
                            }
                        } else if (status == 2) { // no backup
                        } else if (status == 4) {
                            // Status 4 is a network failure: no restore is sent, and the dialog
                            // stays up with the network error text.
                            doRestore = false;
                            text = activity.getString(R.string.settings_contact_sync_err_network);
                            if (backupInfoMsg != null) {
                                backupInfoMsg.setText(text);
                                backupInfoGroup.setVisibility(View.VISIBLE);
                            }
                        } else if (status < 0) { // error
                            doRestore = false;
                            text = activity.getString(R.string.settings_contact_sync_msg_fail_getting_info);
                            if (backupInfoMsg != null) {
                                backupInfoMsg.setText(text);
                                backupInfoGroup.setVisibility(View.VISIBLE);
                            }
                        }

                        // The showing check is repeated, so nothing is sent if the dialog closed
                        // while the message was being set. The RESTORE_CONTACTS request later
                        // comes back as RESTORE_CONTACTS_START, which opens the progress dialog.
                        if (doRestore && isDialogShowing(restoreDialog)) {
                            Intent restoreintent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS");
                            activity.sendBroadcast(restoreintent);
                            dismiss = true;
                        }
                        if (dismiss) {
                            if (isDialogShowing(restoreDialog)) {
                                restoreDialog.dismiss();
                            }
                        }
                    }
                    // Reset even when the dialog was no longer showing, so a dismissed dialog does
                    // not block the next one.
                    dialogState = -1;
                }
                updateInfo();
                updateForStatus(0);

            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_START")) {

            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_PROGRESS")) {
                if (isDialogShowing(progressDialog)) {
                    // The "param" extra names the contact being restored; the progress message is
                    // updated only while the dialog is up and the extra is present.
                    ContactBackupRestore.RestoreProgressInfo info = (ContactBackupRestore.RestoreProgressInfo) intent.getParcelableExtra("param");
                    if (info != null) {
                        TextView text = (TextView) progressDialog.findViewById(R.id.message);
                        text.setText(info.getName());
                    }
                }
            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_FINISHED")) {
                // The restore's progress phase ended, so the dialog closes; the rows are restored
                // later by RESTORE_CONTACTS_FINISHED.
                if (isDialogShowing(progressDialog)) {
                    progressDialog.dismiss();
                }
            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTING")) {
                // The interrupt request was accepted; the message switches to the interrupting
                // text until RESTORE_CONTACTS_INTERRUPTED arrives.
                if (isDialogShowing(progressDialog)) {
                    TextView text = (TextView) progressDialog.findViewById(R.id.message);
                    if (text != null) {
                        text.setText(R.string.settings_contact_sync_msg_content_fetching_contacts_interrupting);
                    }
                }
            } else if (action.equals("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTED")) {
                if (isDialogShowing(progressDialog)) {
                    progressDialog.dismiss();
                }
                updateForStatus(0);
            } else if ("com.quararex.youni.action.REGISTER_SUCCEEDED".equals(action)) {
                // Registration may have completed while the tab was open, so the flag is
                // recomputed before updateForStatus, which needs it to be true.
                registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());
                updateForStatus(0);
            } else if (action.equals("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_START")) {

            } else if (action.equals("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_FINISHED")) {
                // Reloads the stored state that onNewIntent and showRestoreDialog compare before
                // requesting the init info again.
                lastBackupState = ContactBackupRestore.getSmState();
                updateInfo();
                updateForStatus(0);
            } else if (action.equals("com.quararex.youni.action.AUTH_CONTACTS_START")) {
                updateForStatus(5);
            } else if (action.equals("com.quararex.youni.action.AUTH_CONTACTS_FINISHED")) {
                // Auth reply: status 0 opens the restore dialog and closes this one, 3 means the
                // name did not match, and a negative value is a network error. The message view is
                // written in every case, so a success or an unmatched code leaves it empty.
                if (isDialogShowing(authDialog)) {
                    int status = intent.getIntExtra("status", -1);
                    authDialog.findViewById(R.id.auth_input).setVisibility(View.VISIBLE);
                    authDialog.findViewById(R.id.auth_waiting).setVisibility(View.GONE);
                    authDialog.findViewById(R.id.auth).setEnabled(true);
                    authDialog.findViewById(R.id.cancel).setEnabled(true);
                    final TextView authMsg = (TextView) authDialog.findViewById(R.id.auth_msg);
                    String text = "";
                    if (status == 0) {
                        // auth right. do restore
                        showRestoreDialog();
                        authDialog.dismiss();
                    } else if (status == 3) {
                        // phone number does not match
                        text = activity.getString(R.string.settings_contact_sync_auth_msg_wrong_name);
                    } else if (status < 0) {
                        // other errors
                        text = activity.getString(R.string.settings_contact_sync_auth_msg_err_network);
                    }
                    authMsg.setText(text);
                }
                updateInfo();
                updateForStatus(0);
            } else if (action.equals("com.quararex.youni.action.SET_AUTH_PHONE_START")) {
            } else if (action.equals("com.quararex.youni.action.SET_AUTH_PHONE_FINISHED")) {
                // The result is applied only while the wait dialog is up. On success the phone "0"
                // means "disable": it is stored as an empty number with the enable flag false, and
                // refreshAuthNumber then shows the default label.
                if (isDialogShowing(authProgressDialog)) {
                    ArchiveHelper.dismissDialog(authProgressDialog);
                    int status = intent.getIntExtra("status", -1);
                    final String phone = intent.getStringExtra("phone");

                    String toastMsg = null;
                    SharedPreferences prefs = ContactBackupPanel.this.context.getSharedPreferences("ui", Context.MODE_PRIVATE);
                    if (status == 0) {
                        String p = phone;
                        if ("0".equals(phone)) {
                            p = "";
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("Enable_Authorize_Number", !TextUtils.isEmpty(p));
                        editor.putString("Authorized_Number", p);
                        // The keys are written before refreshAuthNumber reads them back from the
                        // same preferences file.
                        editor.commit();

                        refreshAuthNumber();
                    } else if (status == 5) {
                        // Status 5 means the server refused the number; it and negative codes show
                        // a toast, while success shows none.
                        toastMsg = activity.getString(R.string.settings_contact_sync_set_auth_phone_fail);
                    } else if (status < 0) {
                        // other errors
                        toastMsg = activity.getString(R.string.settings_contact_sync_auth_msg_err_network);
                    }

                    if (toastMsg != null) {
                        ArchiveHelper.showToast(ContactBackupPanel.this.context, toastMsg);
                    }
                }
                updateInfo();
                updateForStatus(0);

            } else if (action.equals("com.quararex.youni.action.GET_AUTH_BACKUP_START")) {
                // Any restore-from-number wait dialog or earlier progress dialog is closed and
                // replaced with the same indeterminate progress dialog used for restore. Its close
                // and back actions send the restore interrupt request.
                ArchiveHelper.dismissDialog(getAuthDialog);
                if (isDialogShowing(progressDialog)) {
                    progressDialog.dismiss();
                }
                Dialog dialog = new Dialog(activity, R.style.SyncDialogStyle);
                dialog.setContentView(R.layout.contact_sync_progress_dialog);
                dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST");
                        activity.sendBroadcast(intent);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // 点击runtime的返回键时，发送中断恢复请求
                        Intent intent = new Intent("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST");
                        activity.sendBroadcast(intent);
                    }
                });
                ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
                progressBar.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setOnKeyListener(ContactBackupPanel.this);
                progressDialog = dialog;
                progressDialog.show();
            } else if (action.equals("com.quararex.youni.action.GET_AUTH_BACKUP_FINISHED")) {
                // Both dialogs are closed first. Status 0 adds nothing more, 7 shows an alert
                // naming the phone as not authorized, and 6 and negative codes both show the
                // network error toast.
                ArchiveHelper.dismissDialog(getAuthDialog);
                ArchiveHelper.dismissDialog(progressDialog);
                int status = intent.getIntExtra("status", -1);
                final String phone = intent.getStringExtra("phone");

                String toastMsg = null;
                SharedPreferences prefs = ContactBackupPanel.this.context.getSharedPreferences("ui", Context.MODE_PRIVATE);
                if (status == 0) {
                } else if (status == 7) { // not authorized restoreable number
                    YNAlertDialog.Builder ab = new YNAlertDialog.Builder(activity);
                    ab.setIcon(R.drawable.ic_dialog_info);
                    ab.setMessage(R.string.settings_contact_sync_restore_from_specified_number);
                    ab.setTitle(ContactBackupPanel.this.context.getString(R.string.settings_contact_sync_restore_unauthorized_number,
                            phone));
                    ab.setNeutralButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ab.show();
                } else if (status == 6) {
                    toastMsg = activity.getString(R.string.settings_contact_sync_auth_msg_err_network);
                } else if (status < 0) {
                    // other errors
                    toastMsg = activity.getString(R.string.settings_contact_sync_auth_msg_err_network);
                }

                if (toastMsg != null) {
                    ArchiveHelper.showToast(ContactBackupPanel.this.context, toastMsg);
                }
                updateInfo();
                updateForStatus(0);
            }
        }
    };

    /**
     * Row and text views looked up once from rootView in the constructor. The *Body rows are the
     * entries updateForStatus enables and disables, and the two spin groups are the backup and
     * delete progress indicators.
     */
    private SettingsItemView autoSyncItem;
    private SettingsItemView autoSyncWifiItem;
    private View backupBody;
    private View restoreBody;
    private View deleteBody;
    private View restoreFromSnBody;
    private View restoreAuthBody;
    private TextView restoreAuthNumText;
    private TextView backupDateText;
    private TextView mobileText;
    private TextView contactCountText;
    private TextView backupCountText;
    private ImageView photoView;
    private ImageButton helpButton;
    private ViewGroup backupSpin;
    private ViewGroup deleteSpin;

    /**
     * Both fields hold the constructor argument, which is cast to Activity, so the panel must be
     * created with an Activity.
     */
    Context context;
    Activity activity;
    private View rootView;

    /**
     * Order matters here: views are looked up before refreshAuthNumber and the listeners use them,
     * the receiver is registered before the sync call and the service bind can trigger replies,
     * and lastBackupState is read before the sync request goes out.
     */
    public ContactBackupPanel(Context context) {
        this.context = context;
        activity = (Activity) this.context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_tab_backup_contact, null);

        autoSyncItem = (SettingsItemView) rootView.findViewById(R.id.autosync);
        autoSyncWifiItem = (SettingsItemView) rootView.findViewById(R.id.autosync_in_wifi);
        backupBody = rootView.findViewById(R.id.backup_body);
        restoreBody = rootView.findViewById(R.id.restore_body);
        deleteBody = rootView.findViewById(R.id.delete_contact_from_cloud);
        restoreFromSnBody = rootView.findViewById(R.id.restore_from_sn_body);
        restoreAuthBody = rootView.findViewById(R.id.restore_auth_num_body);
        restoreAuthNumText = (TextView) rootView.findViewById(R.id.restore_authorized_num);
        // Placed after the restoreAuthNumText lookup because it writes into that view.
        refreshAuthNumber();
        backupDateText = (TextView) rootView.findViewById(R.id.info_contact_backup_date);
        mobileText = (TextView) rootView.findViewById(R.id.info_mobile);
        contactCountText = (TextView) rootView.findViewById(R.id.info_num_contact);
        backupCountText = (TextView) rootView.findViewById(R.id.info_num_backup);
        photoView = (ImageView) rootView.findViewById(R.id.info_photo);

        helpButton = (ImageButton) rootView.findViewById(R.id.help);

        autoSyncItem.setOnClickListener(this);
        autoSyncWifiItem.setOnClickListener(this);
        backupBody.setOnClickListener(this);
        restoreBody.setOnClickListener(this);
        deleteBody.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        restoreFromSnBody.setOnClickListener(this);
        restoreAuthBody.setOnClickListener(this);

        backupSpin = (ViewGroup) rootView.findViewById(R.id.backup_spin);
        deleteSpin = (ViewGroup) rootView.findViewById(R.id.delete_spin);

        backupSpin.setVisibility(View.GONE);
        deleteSpin.setVisibility(View.GONE);

        // Stored settings use 1 for on; any other value leaves the item unchecked.
        autoSyncItem.setChecked(ContactBackupRestore.getAutoSync() == 1 ? true : false);
        autoSyncWifiItem.setChecked(ContactBackupRestore.getAutoSyncNetType() == 1 ? true : false);

        // The Wi-Fi-only item can be clicked only while auto sync is on, and its checkbox style
        // and title color follow that.
        autoSyncWifiItem.setClickable(autoSyncItem.isChecked());
        autoSyncWifiItem.setCheckBoxStyle(autoSyncItem.isChecked(), autoSyncWifiItem.isChecked());
        setAutoSyncWifiColor(autoSyncItem.isChecked());

        // Every action the receiver handles must appear here; an action left out never reaches
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quararex.youni.action.REGISTER_SUCCEEDED");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_START");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_FINISHED");
        filter.addAction("com.quararex.youni.action.BACKUP_CONTACTS_START");
        filter.addAction("com.quararex.youni.action.BACKUP_CONTACTS_FINISHED");
        filter.addAction("com.quararex.youni.action.DELETE_CONTACTS_START");
        filter.addAction("com.quararex.youni.action.DELETE_CONTACTS_FINISHED");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_START");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_PROGRESS");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_NEXT_PHASE");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_FINISHED");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTING");
        filter.addAction("com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTED");
        filter.addAction("com.quararex.youni.action.GET_LAST_BACKUP_INFO_START");
        filter.addAction("com.quararex.youni.action.GET_LAST_BACKUP_INFO_FINISHED");
        filter.addAction("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_START");
        filter.addAction("com.quararex.youni.action.INIT_LAST_BACKUP_INFO_FINISHED");
        filter.addAction("com.quararex.youni.action.AUTH_CONTACTS_START");
        filter.addAction("com.quararex.youni.action.AUTH_CONTACTS_FINISHED");
        filter.addAction("com.quararex.youni.action.SET_AUTH_PHONE_START");
        filter.addAction("com.quararex.youni.action.SET_AUTH_PHONE_FINISHED");
        filter.addAction("com.quararex.youni.action.GET_AUTH_BACKUP_START");
        filter.addAction("com.quararex.youni.action.GET_AUTH_BACKUP_FINISHED");

        activity.registerReceiver(receiver, filter);

        lastBackupState = ContactBackupRestore.getSmState();
        ContactBackupRestore.syncLastBackupState(activity); // 如果为初始化，则显示最新列表的时候；需要同步来获取正确的最后备份的状态

        // bind contacts service
        Intent intentCS = new Intent(activity, ContactsService.class);
        // BIND_AUTO_CREATE starts the service if needed; the returned flag is kept for onDestroy.
        serviceBound = activity.bindService(intentCS, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows the default label in its default color when the enable flag is false or no number is
     * stored; otherwise it shows the stored number in parentheses, for example "(" + number + ")".
     */
    private void refreshAuthNumber() {
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        boolean enableAuth = prefs.getBoolean("Enable_Authorize_Number", false);
        String authNumber = prefs.getString("Authorized_Number", "");

        if (!enableAuth || TextUtils.isEmpty(authNumber)) {
            restoreAuthNumText.setText(R.string.settings_contact_sync_restore_authorize_number_default_number);
            restoreAuthNumText.setTextColor(context.getResources().getColor(
                    R.color.authorized_restoreable_number_default));
        } else {
            restoreAuthNumText.setText("(" + authNumber + ")");
            restoreAuthNumText.setTextColor(context.getResources().getColor(R.color.authorized_restoreable_number));
        }
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        if (registered) {
            if (lastBackupState != 99999)
                requestInitLastBackupInfo();

            if (newIntent.getBooleanExtra("backup_now", false)) {
                IContactsService service = AppContext.getInstance().getContactsService();
                if (service != null) {
                    try {
                        // On a failed remote call status keeps its previous value, and the dialog
                        // opens only if that value happens to be 0.
                        status = service.getContactCount();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (status == 0) {
                        showBackupDialog();
                    }
                }
            } else {
                if (!ContactBackupRestore.isNoMorePromptRestore(activity)) {// 用户没有选择“不再提示”
                    // The prompt appears only if the user has not opted out and a backup is still
                    // marked as not restored.
                    boolean lastBackupNotRestoredYet = ContactBackupRestore.isNeedPromptRestore();
                    if (lastBackupNotRestoredYet) {
                        View root = LayoutInflater.from(activity).inflate(R.layout.contact_prompt_restore_view, null);
                        CheckBox checkbox = (CheckBox) root.findViewById(R.id.no_more_prompt);
                        // The opt-out is saved as soon as the box is toggled, whichever button the
                        // user presses afterwards.
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                ContactBackupRestore.setNoMorePromptRestore(activity.getApplicationContext(), isChecked);
                            }
                        });
                        // set tip
                        String backupSpaceMobile = ContactBackupRestore.getLastBackupInfoJson();
                        // The same stored info string is parsed twice, once for the time and once
                        // for the space name. Each helper falls back to 0 or "" on a parse error,
                        // so the prompt still shows.
                        long backupSpaceDay = parseLastBackupTime(backupSpaceMobile);
                        String backupSpace = formatPhoneNumber(backupSpaceMobile);

                        String tip = ContactBackupRestore.format(
                                activity.getString(R.string.settings_contact_sync_msg_content_restore_prompt),
                                backupSpace, ContactBackupRestore.formatDate(backupSpaceDay));

                        TextView tipText = (TextView) root.findViewById(R.id.prompt_tip);
                        tipText.setText(tip);

                        YNAlertDialog.Builder b = new YNAlertDialog.Builder(activity);
                        b.setIcon(R.drawable.ic_dialog_info);
                        b.setMessage(R.string.settings_contact_sync_msg_title_restore_contacts_prompt);
                        b.setView(root);
                        // Restore goes through showRestoreDialog, so it is ignored while another
                        // backup or restore dialog is pending.
                        b.setPositiveButton(R.string.settings_contact_sync_btn_restore,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // 显示恢复通讯录的确认框
                                        showRestoreDialog();
                                    }

                                });
                        b.setNegativeButton(R.string.settings_contact_sync_btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        b.setOnKeyListener(this);
                        b.show();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the info block from stored state. The mobile number is shown without separators,
     * or as an empty string when unregistered, and a backup date of 0 shows blank.
     */
    private void updateInfo() {
        String mobileTxtFmt = activity.getString(R.string.settings_contact_sync_info_txt_mobile);
        String mobileNumber = AccountUtils.getSelfPhoneNumber();
        if (!TextUtils.isEmpty(mobileNumber)) {
            mobileNumber = PhoneNumberUtils.stripSeparators(mobileNumber);
        } else {
            mobileNumber = "";
        }
        String mobileTxt = ContactBackupRestore.format(mobileTxtFmt, mobileNumber);
        mobileText.setText(mobileTxt);

        // The same variable first holds the local contact count and then the stored backup count.
        int count = ContactBackupRestore.countContacts(activity);
        contactCountText.setText(String.valueOf(count));

        count = ContactBackupRestore.getBackupCount();
        backupCountText.setText(String.valueOf(count));

        long date = ContactBackupRestore.getBackupTimestamp(activity);
        String dis = "";
        if (date != 0) {
            dis = ContactBackupRestore.formatDate(date);
        }
        backupDateText.setText(dis);

        // The avatar is shown only if the file exists and decodes; otherwise the previous image
        // stays in place.
        String uri = FileUtils.getAvatarPath();
        File file = new File(uri);
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(uri);
            if (myBitmap != null) {
                photoView.setImageBitmap(myBitmap);
            }
        }
    }

    /**
     * Leaves the Wi-Fi item and the two number rows in whatever state they were in.
     */
    private void disableButtons() {
        autoSyncItem.setEnabled(false);
        backupBody.setEnabled(false);
        restoreBody.setEnabled(false);
        deleteBody.setEnabled(false);
    }

    /**
     * Returns without changing status while unregistered. The number rows are disabled here and
     * re-enabled only for s == 0. The three checks after the branches run last, so they override
     * it: for example, s == 0 with no local contacts still leaves the backup row disabled.
     */
    private void updateForStatus(int s) {
        if (registered) {
            status = s;
            autoSyncItem.setEnabled(true);
            restoreFromSnBody.setEnabled(false);
            restoreAuthBody.setEnabled(false);
            if (s == 0) {
                backupBody.setVisibility(View.VISIBLE);
                restoreBody.setVisibility(View.VISIBLE);
                deleteBody.setVisibility(View.VISIBLE);

                backupBody.setEnabled(true);
                restoreBody.setEnabled(true);
                deleteBody.setEnabled(true);
                restoreFromSnBody.setEnabled(true);
                restoreAuthBody.setEnabled(true);

                backupSpin.setVisibility(View.GONE);
                deleteSpin.setVisibility(View.GONE);
            } else if (s == 1) {
                backupBody.setEnabled(false);
                backupSpin.setVisibility(View.VISIBLE);
                restoreBody.setEnabled(false);
                deleteBody.setEnabled(false);
            } else if (s == 2) {
                restoreBody.setEnabled(false);
                backupBody.setEnabled(false);
                deleteBody.setEnabled(false);
            } else if (s == 3) {
                deleteBody.setEnabled(false);
                deleteSpin.setVisibility(View.VISIBLE);
                backupBody.setEnabled(false);
                restoreBody.setEnabled(false);
            }

            // No info reply has ever been processed and no backup time is stored, so there is
            // nothing to restore or delete.
            if (!ContactBackupRestore.isBackupInfoInitialized()) {
                // 从未返回结果
                if (ContactBackupRestore.getBackupTimestamp() == 0) {
                    restoreBody.setEnabled(false);
                    deleteBody.setEnabled(false);
                }
            }

            // 恢复联系人时先禁用删除按钮
            if (ContactBackupRestore.getNeedAuth() == 1) {
                deleteBody.setEnabled(false);
            }

            // With zero local contacts there is nothing to back up, whatever s was.
            if (ContactBackupRestore.countContacts(activity) == 0) {
                backupBody.setEnabled(false);
            }
        }
    }

    @Override
    public final void onDestroy() {
        activity.unregisterReceiver(receiver);
        if (serviceBound) {
            activity.unbindService(serviceConnection);
            serviceBound = false;
        }

        backupService = null;

        ActivityStack.unregisterActivity(activity);
    }

    @Override
    public final void onResume() {
        if (status == -1) {
            disableButtons();
        } else {
            updateForStatus(status);
        }

        registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());
        updateInfo();
        if (!registered) {
            disableButtons();
        }
    }

    @Override
    public final void onPause() {
        // Paired with the unregister call in onDestroy.
        ActivityStack.registerActivity(activity);
    }

    @Override
    public void onClick(View v) {
        // Toggling auto sync stores 1 or 0 and makes the Wi-Fi item clickable or not; the logged
        // value is the string "true" or "false".
        if (v.getId() == R.id.autosync) {
            autoSyncItem.setChecked(autoSyncItem.isChecked() ? false : true);
            ContactBackupRestore.setAutoSync(autoSyncItem.isChecked() ? 1 : 0);
            autoSyncWifiItem.setClickable(autoSyncItem.isChecked());
            autoSyncWifiItem.setCheckBoxStyle(autoSyncItem.isChecked(), autoSyncWifiItem.isChecked());
            setAutoSyncWifiColor(autoSyncItem.isChecked());

            EventLogger.logEventWithValue(activity, "contact_auto_backup", null, "" + autoSyncItem.isChecked());

        } else if (v.getId() == R.id.autosync_in_wifi) {
            // The network type is stored as 1 when Wi-Fi-only is checked and 0 otherwise.
            autoSyncWifiItem.setChecked(autoSyncWifiItem.isChecked() ? false : true);
            autoSyncWifiItem.setCheckBoxStyle(autoSyncItem.isChecked(), autoSyncWifiItem.isChecked());
            ContactBackupRestore.setAutoSyncNetType(autoSyncWifiItem.isChecked() ? 1 : 0);

        } else if (v.getId() == backupBody.getId()) {
            // Opens only if no backup or restore dialog is waiting for info; the event is logged
            // either way.
            showBackupDialog();

            EventLogger.logEvent(activity, "contact_backup", null);

        } else if (v.getId() == restoreBody.getId()) {
            showRestoreDialog();

            EventLogger.logEvent(activity, "contact_restore", null);

        } else if (v.getId() == deleteBody.getId()) {
            // show delete confirm dialog
            YNAlertDialog.Builder b = new YNAlertDialog.Builder(activity);
            b.setIcon(R.drawable.ic_dialog_info);
            b.setMessage(R.string.settings_contact_sync_delete_dialog_title);
            b.setTitle(R.string.settings_contact_sync_delete_dialog_msg);
            // Confirming sends DELETE_CONTACTS, and progress comes back through
            // DELETE_CONTACTS_START and DELETE_CONTACTS_FINISHED.
            b.setPositiveButton(R.string.settings_contact_sync_delete_dialog_confirm_delete,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // do delete
                            Intent intent = new Intent("com.quararex.youni.action.DELETE_CONTACTS");
                            activity.sendBroadcast(intent);
                        }
                    });
            b.setNegativeButton(R.string.settings_contact_sync_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            b.setOnKeyListener(ContactBackupPanel.this);
            if (isDialogShowing(deleteDialog)) {
                deleteDialog.dismiss();
            }
            // show() both displays the dialog and returns it, so it can be dismissed on the next
            // tap.
            deleteDialog = b.show();

            EventLogger.logEvent(activity, "contact_delete", null);
        } else if (v.getId() == R.id.help) {
            Intent intent = new Intent(activity, SettingsContactSyncHelpActivity.class);
            activity.startActivity(intent);
        } else if (v.getId() == restoreFromSnBody.getId()) {
            // The field starts with the last number entered. Confirming rejects an empty value or
            // one shorter than 8 characters with a toast. Otherwise it saves the number, shows a
            // wait dialog, sets status 7 and sends GET_AUTH_BACKUP with the number.
            final SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
            String phone = prefs.getString("Specified_Number", "");
            View root = LayoutInflater.from(activity).inflate(R.layout.contact_restore_from_spec_num_dialog, null);
            final EditText numberEdit = (EditText) root.findViewById(R.id.spec_num_edit);
            numberEdit.setText(phone);

            YNAlertDialog.Builder b = new YNAlertDialog.Builder(activity);
            b.setIcon(R.drawable.ic_dialog_info);
            b.setMessage(R.string.settings_contact_sync_restore_from_specified_number_popup);
            b.setView(root);
            b.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    String number = numberEdit.getEditableText().toString();
                    // Example: a 7-character entry shows the tip toast and sends nothing.
                    if (TextUtils.isEmpty(number) || ((number != null && number.length() < 8))) {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.backup_auth_phone_tips), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        prefs.edit().putString("Specified_Number", number).commit();
                        final Dialog dialog2 = new Dialog(activity, R.style.SyncDialogStyle);
                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The wait dialog reuses the restore layout; both of its buttons only
                        // close it, and the broadcast result closes it too.
                        dialog2.setContentView(R.layout.contact_restore_dialog);
                        dialog2.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                dialog2.dismiss();
                            }
                        });
                        dialog2.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                dialog2.dismiss();
                            }
                        });
                        dialog2.setCancelable(false);
                        dialog2.setOnKeyListener(ContactBackupPanel.this);
                        if (isDialogShowing(getAuthDialog)) {
                            getAuthDialog.dismiss();
                        }
                        getAuthDialog = dialog2;
                        dialog2.show();
                        // Status 7 matches no branch, so only the common rules apply: the number
                        // rows stay disabled until the reply resets status to 0.
                        updateForStatus(7);
                        Intent intent = new Intent("com.quararex.youni.action.GET_AUTH_BACKUP");
                        intent.putExtra("phone", number);
                        activity.sendBroadcast(intent);
                    }
                }
            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            b.setOnKeyListener(this);
            // The dialog is created before the watcher so the watcher can reach its positive
            // button, and shown only after the watcher is attached.
            final YNAlertDialog alertDialog = b.create();
            numberEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public final void afterTextChanged(Editable s) {
                    // This only keeps the button off while the field is empty; the minimum length
                    // is checked when the button is pressed.
                    final Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (TextUtils.isEmpty(s)) {
                        btn.setEnabled(false);
                    } else {
                        btn.setEnabled(true);
                    }
                }
            });
            alertDialog.show();
            // Sets the button's initial state, since the watcher fires only on later edits.
            if (TextUtils.isEmpty(numberEdit.getEditableText())) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            EventLogger.logEvent(activity, "contact_restore_from_sn", null);
        } else if (v.getId() == restoreAuthBody.getId()) {
            final SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
            // When the key was never written this defaults to true, so the dialog starts with
            // "enable" selected.
            final boolean showClearAuthOption = prefs.getBoolean("Enable_Authorize_Number", true);
            String authNumber = prefs.getString("Authorized_Number", "");
            View root = LayoutInflater.from(activity).inflate(R.layout.contact_authorize_restoreable_num_dialog, null);
            final RadioGroup group = (RadioGroup) root.findViewById(R.id.authorize_rn_radio_group);
            final RadioButton disableBtn = (RadioButton) root.findViewById(R.id.disableAuthorizeButton);
            final RadioButton enableBtn = (RadioButton) root.findViewById(R.id.enableAuthorizeButton);
            final EditText numberEdit = (EditText) root.findViewById(R.id.authorize_number_edit);
            // Both branches put the stored number into the field; they differ only in which radio
            // is checked and whether the field is editable.
            if (showClearAuthOption) {
                enableBtn.setChecked(true);
                numberEdit.setEnabled(true);
                numberEdit.setText(authNumber);
            } else {
                disableBtn.setChecked(true);
                numberEdit.setEnabled(false);
                numberEdit.setText(authNumber);
            }
            YNAlertDialog.Builder b = new YNAlertDialog.Builder(activity);
            b.setIcon(R.drawable.ic_dialog_info);
            b.setMessage(R.string.settings_contact_sync_restore_authorize_number);
            b.setView(root);
            b.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // "Disable" sends "0", which the success branch turns back into an empty
                    // stored number. The length rule of 8 to 11 applies only to "enable": a
                    // 12-character entry shows the toast, and if no radio is checked an empty
                    // number is sent.
                    String newNumber = "";
                    int id = group.getCheckedRadioButtonId();
                    if (id == R.id.disableAuthorizeButton) {
                        newNumber = "0";
                    } else if (id == R.id.enableAuthorizeButton) {
                        newNumber = numberEdit.getEditableText().toString();
                    }
                    if ((newNumber.length() < 8 || newNumber.length() > 11) && id == R.id.enableAuthorizeButton) {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.backup_auth_phone_tips),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Any previous wait dialog is closed first. The SET_AUTH_PHONE result is
                    // applied only while this new one is showing.
                    ArchiveHelper.dismissDialog(authProgressDialog);
                    authProgressDialog = ArchiveHelper.showProgressDialog(context, null,
                            context.getString(R.string.settings_registe_waiting_progress), true, false);
                    updateForStatus(6);
                    Intent i = new Intent("com.quararex.youni.action.SET_AUTH_PHONE");
                    i.putExtra("phone", newNumber);
                    activity.sendBroadcast(i);
                }

            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                }
            });
            b.setOnKeyListener(this);
            final YNAlertDialog alertDialog = b.create();
            numberEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public final void afterTextChanged(Editable s) {
                    final Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (TextUtils.isEmpty(s)) {
                        btn.setEnabled(false);
                    } else {
                        btn.setEnabled(true);
                    }
                }
            });

            // Choosing "disable" locks the field, hides the keyboard and enables confirm even with
            // an empty field. Choosing "enable" unlocks the field and disables confirm again if
            // the field is empty.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.disableAuthorizeButton) {
                        numberEdit.setEnabled(false);

                        numberEdit.clearFocus();

                        final Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btn.setEnabled(true);

                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(numberEdit.getWindowToken(), 0);
                    } else if (checkedId == R.id.enableAuthorizeButton) {
                        numberEdit.setEnabled(true);
                        if (TextUtils.isEmpty(numberEdit.getEditableText())) {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                }
            });
            alertDialog.show();
            // Only when "enable" is preselected does an empty field start with confirm disabled.
            if (showClearAuthOption) {
                if (TextUtils.isEmpty(numberEdit.getEditableText())) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setText(R.string.settings_contact_sync_auto_on);
        } else {
            buttonView.setText(R.string.settings_contact_sync_auto_off);
        }
    }

    /**
     * Skipped while any backup or restore dialog is waiting. OK sends BACKUP_CONTACTS, and the
     * info reply to the request made below fills the dialog and enables its buttons.
     */
    private void showBackupDialog() {
        if (dialogState == -1) {// 没有显示其他的dialog
            Dialog dialog = new Dialog(activity, R.style.SyncDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.contact_backup_firsttime_from_auto_dialog);
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent("com.quararex.youni.action.BACKUP_CONTACTS");
                    activity.sendBroadcast(intent);
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setOnKeyListener(this);
            if (isDialogShowing(firstBackupDialog)) {
                firstBackupDialog.dismiss();
            }
            firstBackupDialog = dialog;
            firstBackupDialog.show();

            // Set after showing and before the request, so the reply can find which dialog asked.
            // The state is reset only when GET_LAST_BACKUP_INFO_FINISHED arrives.
            dialogState = 0; // show firsttime backup dialog

            requestLastBackupInfo(); // get last backup info now
        }
    }

    /**
     * Both buttons only close the dialog; the restore itself is sent by the receiver when the info
     * reply arrives and no checksum or error case blocks it. The init request is sent unless
     * lastBackupState equals 99999, even when a dialog is already pending.
     */
    final void showRestoreDialog() {
        if (lastBackupState != 99999)
            requestInitLastBackupInfo();
        if (dialogState == -1) {// 没有显示恢复的dialog
            Dialog dialog = new Dialog(activity, R.style.SyncDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.contact_restore_dialog);
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();

                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setOnKeyListener(this);
            if (isDialogShowing(restoreDialog)) {
                restoreDialog.dismiss();
            }
            restoreDialog = dialog;
            restoreDialog.show();

            dialogState = 1; // show restore dialog

            requestLastBackupInfo(); // get last backup info now
        }
    }

    /**
     * Requests are fire-and-forget broadcasts; replies arrive as the matching START and FINISHED
     * actions in the receiver.
     */
    private void requestLastBackupInfo() {
        Intent intent = new Intent("com.quararex.youni.action.GET_LAST_BACKUP_INFO");
        activity.sendBroadcast(intent);
    }

    private void requestInitLastBackupInfo() {
        Intent intent = new Intent("com.quararex.youni.action.INIT_LAST_BACKUP_INFO");
        activity.sendBroadcast(intent);
    }

    /**
     * Treats a dialog that was never created the same as one that was dismissed.
     */
    private static boolean isDialogShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return false;
    }

    @Override
    public final View getView() {
        return rootView;
    }

    private void setAutoSyncWifiColor(boolean checked) {
        // Uses the first color while auto sync is on and the second while it is off, to match the
        // item's clickable state.
        if (checked) {
            autoSyncWifiItem.setTitleColor(0xFF2D2D2D);
        } else {
            autoSyncWifiItem.setTitleColor(0xFF929292);
        }
    }

    /**
     * Returns 0 when the parse throws or yields null, and formatDate is then given 0.
     */
    private static long parseLastBackupTime(String backupSpaceMobile) {
        Long parsedTime = 0L;
        try {
            parsedTime = ContactBackupRestore.getBackupTime(backupSpaceMobile);
        } catch (ContactBackupRestore.BackupException e) {
            e.printStackTrace();
        }
        return parsedTime != null ? parsedTime : 0;
    }

    /**
     * Returns the backup space name taken from the stored info string, or "" when parsing throws.
     */
    private static String formatPhoneNumber(String backupSpaceMobile) {
        String backupSpace = "";
        try {
            backupSpace = ContactBackupRestore.getBackupSpaceName(backupSpaceMobile);
        } catch (ContactBackupRestore.BackupException e) {
            e.printStackTrace();
        }
        return backupSpace;
    }
}
