/*
 * Drives a settings screen for backing up, restoring and deleting contacts, which it does by
 * exchanging in-app broadcasts with background components rather than doing the work itself.
 * Button clicks and dialogs send request actions through appIntent; the syncReceiver handles the
 * matching *_START and *_FINISHED actions and turns them into a state code for applyState, which
 * enables, disables, shows or hides the buttons. Backup and restore each open a dialog, set
 * pendingDialogType and request the last backup info; the GET_LAST_BACKUP_INFO_FINISHED broadcast
 * is routed by pendingDialogType to the open dialog and then clears it. A bound ContactsService
 * supplies the first value of lastState. Until that value or a broadcast arrives, onResume keeps
 * the buttons disabled.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.dialog.YNAlertDialog.Builder;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.services.IContactsService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

public class SettingsContactSyncActivity extends Activity implements
		DialogInterface.OnKeyListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Action strings for the broadcasts that onCreate registers syncReceiver for, sent by
	 * background components to report the start, progress and end of each operation.
	 */
	private static final String ACTION_RESTORE_CONTACTS_START = "com.quararex.youni.action.RESTORE_CONTACTS_START";
	private static final String ACTION_RESTORE_CONTACTS_FINISHED = "com.quararex.youni.action.RESTORE_CONTACTS_FINISHED";
	private static final String ACTION_BACKUP_CONTACTS_START = "com.quararex.youni.action.BACKUP_CONTACTS_START";
	private static final String ACTION_BACKUP_CONTACTS_FINISHED = "com.quararex.youni.action.BACKUP_CONTACTS_FINISHED";
	private static final String ACTION_DELETE_CONTACTS_START = "com.quararex.youni.action.DELETE_CONTACTS_START";
	private static final String ACTION_DELETE_CONTACTS_FINISHED = "com.quararex.youni.action.DELETE_CONTACTS_FINISHED";
	private static final String ACTION_GET_LAST_BACKUP_INFO_START = "com.quararex.youni.action.GET_LAST_BACKUP_INFO_START";
	private static final String ACTION_GET_LAST_BACKUP_INFO_FINISHED = "com.quararex.youni.action.GET_LAST_BACKUP_INFO_FINISHED";
	private static final String ACTION_RESTORE_CONTACTS_PROGRESS_START = "com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_START";
	private static final String ACTION_RESTORE_CONTACTS_PROGRESS_PROGRESS = "com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_PROGRESS";
	private static final String ACTION_RESTORE_CONTACTS_PROGRESS_NEXT_PHASE = "com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_NEXT_PHASE";
	private static final String ACTION_RESTORE_CONTACTS_PROGRESS_FINISHED = "com.quararex.youni.action.RESTORE_CONTACTS_PROGRESS_FINISHED";
	private static final String ACTION_RESTORE_CONTACTS_INTERRUPTING = "com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTING";
	private static final String ACTION_RESTORE_CONTACTS_INTERRUPTED = "com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPTED";
	private static final String ACTION_INIT_LAST_BACKUP_INFO_START = "com.quararex.youni.action.INIT_LAST_BACKUP_INFO_START";
	private static final String ACTION_INIT_LAST_BACKUP_INFO_FINISHED = "com.quararex.youni.action.INIT_LAST_BACKUP_INFO_FINISHED";
	private static final String ACTION_AUTH_CONTACTS_START = "com.quararex.youni.action.AUTH_CONTACTS_START";
	private static final String ACTION_AUTH_CONTACTS_FINISHED = "com.quararex.youni.action.AUTH_CONTACTS_FINISHED";
	private static final String ACTION_RESTORE_CONTACTS_INTERRUPT_REQUEST = "com.quararex.youni.action.RESTORE_CONTACTS_INTERRUPT_REQUEST";
	/**
	 * Request actions that this screen sends through appIntent to start an operation.
	 * RESTORE_CONTACTS_INTERRUPT_REQUEST above is sent the same way from the restore progress
	 * dialog.
	 */
	private static final String ACTION_RESTORE_CONTACTS = "com.quararex.youni.action.RESTORE_CONTACTS";
	private static final String ACTION_BACKUP_CONTACTS = "com.quararex.youni.action.BACKUP_CONTACTS";
	private static final String ACTION_DELETE_CONTACTS = "com.quararex.youni.action.DELETE_CONTACTS";
	private static final String ACTION_GET_LAST_BACKUP_INFO = "com.quararex.youni.action.GET_LAST_BACKUP_INFO";
	private static final String ACTION_INIT_LAST_BACKUP_INFO = "com.quararex.youni.action.INIT_LAST_BACKUP_INFO";

	/**
	 * State codes passed to applyState and kept in lastState. NONE, BACKUP, RESTORE and DELETE
	 * each have a branch there. GETTING_BACKUP_INFO and AUTHENTICATION only go through the checks
	 * that applyState runs after its branches.
	 */
	private static final int CONTACT_SYNC_ACTION_STATE_NONE = 0;
	private static final int CONTACT_SYNC_ACTION_STATE_BACKUP = 1;
	private static final int CONTACT_SYNC_ACTION_STATE_RESTORE = 2;
	private static final int CONTACT_SYNC_ACTION_STATE_DELETE = 3;
	private static final int CONTACT_SYNC_ACTION_STATE_GETTING_BACKUP_INFO = 4;
	private static final int CONTACT_SYNC_ACTION_STATE_AUTHENTICATION = 5;

	// Backup info state once it has been initialized
	private static final int INFO_INITIALIZED_CODE = 99999;

	/**
	 * Package-private, unlike the other views. It is read inside the auto-sync dialog callbacks to
	 * persist the chosen value.
	 */
	CheckBox autoSyncCheckBox;
	private Button backupButton;
	private Button restoreButton;
	private Button deleteButton;
	private TextView lastBackupInfoView;
	private TextView mobileInfoView;
	private TextView contactCountView;
	private TextView backupCountView;
	/**
	 * Containers shown in place of the backup and delete buttons while those operations run.
	 * onCreate hides them and applyState toggles them.
	 */
	private ViewGroup backupSpinner;
	private ViewGroup deleteSpinner;
	private ImageView photoView;
	private ImageButton helpButton;

	/**
	 * Restore progress dialog, created on RESTORE_CONTACTS_START. Only the
	 * RESTORE_CONTACTS_FINISHED branch sets it back to null, so other code checks it with
	 * isDialogShowing before each use.
	 */
	private Dialog progressDialog = null;

	/**
	 * -1 means no state is known yet, which makes onResume disable the buttons. Afterwards it
	 * holds whatever applyState last received.
	 */
	private int lastState = -1;

	/**
	 * Computed once when the activity object is constructed, and recomputed in onResume and on
	 * REGISTER_SUCCEEDED. applyState does nothing while it is false.
	 */
	private boolean registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());

	private Dialog backupDialog = null;

	/**
	 * -1 when no backup-info request is pending. Otherwise it is DIALOG_TYPE_BACKUP or
	 * DIALOG_TYPE_RESTORE, the dialog waiting for GET_LAST_BACKUP_INFO_FINISHED. While it is not
	 * -1, showBackupDialog and showRestoreDialog open nothing.
	 */
	private int pendingDialogType = -1;

	private Dialog restoreDialog = null;

	private Dialog deleteDialog = null;

	private Dialog authDialog = null;

	/**
	 * Copy of ContactBackupRestore.getSmState(). While it differs from INFO_INITIALIZED_CODE,
	 * onPostCreate and showRestoreDialog send an init request.
	 */
	private int lastInfoCode = 0;

	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy.
	 */
	private IContactsService syncService;

	/**
	 * Result of bindService, so onDestroy unbinds only when the bind succeeded.
	 */
	private boolean serviceBound = false;

	/**
	 * Connection callbacks run on the main thread after bindService. The first service value
	 * therefore reaches applyState some time after onCreate and onResume have already run.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// Wraps the binder in the AIDL-style proxy so that calls go to the service.
			syncService = IContactsService.ContactsServiceStub.asInterface(service);
			try {
				// The value from getContactCount becomes lastState and is passed straight to
				// applyState. A value of 0 matches CONTACT_SYNC_ACTION_STATE_NONE. Any value above
				// 5 matches no branch and only goes through the trailing enable checks.
				lastState = syncService.getContactCount();
				applyState(lastState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The field is cleared here once the connection is lost.
			syncService = null;
		}

	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only updates the screen between
	 * those calls. Each branch matches one action from the filter, and most end in applyState so
	 * that the buttons follow the operation.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// A restore gets a modal progress dialog. Any earlier one is dismissed first so that
			// only one is on screen.
			if (action.equals(ACTION_RESTORE_CONTACTS_START)) {
				applyState(CONTACT_SYNC_ACTION_STATE_RESTORE);
				if (isDialogShowing(progressDialog)) {
					progressDialog.dismiss();
				}
				Dialog dialog = new Dialog(SettingsContactSyncActivity.this, R.style.SyncDialogStyle);
				dialog.setContentView(R.layout.contact_sync_progress_dialog);
				View closeButton = dialog.findViewById(R.id.close);
				// Closing does not dismiss the dialog itself. It asks for an interruption, and the
				// dialog goes away on RESTORE_CONTACTS_INTERRUPTED, PROGRESS_FINISHED or FINISHED.
				closeButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(final View v) {
						sendBroadcast(appIntent(ACTION_RESTORE_CONTACTS_INTERRUPT_REQUEST));
					}
				});
				// Dialog.cancel() can still be called from code on a non-cancelable dialog, and
				// this listener sends the same interrupt request in that case.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						sendBroadcast(appIntent(ACTION_RESTORE_CONTACTS_INTERRUPT_REQUEST));
					}
				});
				ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progress);
				progress.setIndeterminate(true);
				// Not cancelable, so the back key does not close it. The shared onKey listener
				// additionally swallows the search key.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(SettingsContactSyncActivity.this);
				// Stored in the field so that later progress and interruption broadcasts can
				// update or dismiss this same dialog.
				progressDialog = dialog;
				progressDialog.show();
			} else if (action.equals(ACTION_RESTORE_CONTACTS_FINISHED)) {
				int status = intent.getIntExtra("status", -1);
				// Only this branch nulls the field. The PROGRESS_FINISHED and INTERRUPTED branches
				// just dismiss it.
				if (isDialogShowing(progressDialog)) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The finished branches refresh the info panel before applyState, so the button
				// checks that read counts and timestamps see the values after the operation.
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_BACKUP_CONTACTS_START)) {
				applyState(CONTACT_SYNC_ACTION_STATE_BACKUP);
			} else if (action.equals(ACTION_BACKUP_CONTACTS_FINISHED)) {
				int status = intent.getIntExtra("status", -1);
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_DELETE_CONTACTS_START)) {
				applyState(CONTACT_SYNC_ACTION_STATE_DELETE);
			} else if (action.equals(ACTION_DELETE_CONTACTS_FINISHED)) {
				int status = intent.getIntExtra("status", -1);
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_GET_LAST_BACKUP_INFO_START)) {
				applyState(CONTACT_SYNC_ACTION_STATE_GETTING_BACKUP_INFO);
			} else if (action.equals(ACTION_GET_LAST_BACKUP_INFO_FINISHED)) {
				// Routes the backup info to whichever dialog requested it. If that dialog was
				// closed in the meantime, only pendingDialogType is reset.
				if (pendingDialogType == DIALOG_TYPE_BACKUP) {
					if (isDialogShowing(backupDialog)) {
						int status = intent.getIntExtra("status", -1);
						backupDialog.findViewById(R.id.ok).setEnabled(true);
						backupDialog.findViewById(R.id.cancel).setEnabled(true);
						backupDialog.findViewById(R.id.fetching).setVisibility(View.GONE);
						ViewGroup backupInfo = (ViewGroup) backupDialog.findViewById(R.id.backup_info);
						TextView msgView = (TextView) backupDialog.findViewById(R.id.backup_info_msg);
						// The message starts empty. A status not handled below, such as 1 or 3,
						// still shows the info area with empty text.
						String msg = "";
						// Status 0 means a remote backup was found. Status 2 means none exists.
						// Negative values mean the lookup failed.
						if (status == 0) { // Found
							String lastBackupMd5sum = intent.getStringExtra("md5sum");
							String localMd5 = ContactBackupRestore.getLocalContactsMd5(SettingsContactSyncActivity.this);
							// Equal checksums, compared case-insensitively, mean the local
							// contacts match the backup. The OK button is removed, Cancel becomes
							// a plain OK, and both the restore prompt flag and the auto-backup
							// flag are cleared.
							if (!TextUtils.isEmpty(localMd5) && localMd5.equalsIgnoreCase(lastBackupMd5sum)) {
								backupDialog.findViewById(R.id.ok).setVisibility(View.GONE);
								backupDialog.findViewById(R.id.midSpacer).setVisibility(View.GONE);
								TextView cancel = (TextView) backupDialog.findViewById(R.id.cancel);
								if (cancel != null) {
									cancel.setText(R.string.alert_dialog_ok);
								}
								msg = getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto_md5_same);
								ContactBackupRestore.setNeedPromptRestore(false);
								ContactBackupRestore.setAutoBackingUp(0);
							} else {
								// Otherwise the message shows when the found backup was made. A
								// missing last_backup_time extra defaults to 0.
								String lastBackupTimeStr = ContactBackupRestore.formatDate(intent.getLongExtra("last_backup_time", 0));
								msg = ContactBackupRestore.format(getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto), lastBackupTimeStr);
							}
						} else if (status == 2) { // Not existent
							msg = getString(R.string.settings_contact_sync_msg_content_backup_firsttime_from_auto_nobackup);
						} else if (status < 0) { // Error
							// On error, backing up cannot be confirmed: only the relabelled cancel
							// button remains.
							msg = getString(R.string.settings_contact_sync_msg_fail_getting_info);
							backupDialog.findViewById(R.id.ok).setVisibility(View.GONE);
							backupDialog.findViewById(R.id.midSpacer).setVisibility(View.GONE);
							TextView cancel = (TextView) backupDialog.findViewById(R.id.cancel);
							if (cancel != null) {
								cancel.setText(R.string.alert_dialog_ok);
							}
						}
						if (msgView != null) {
							msgView.setText(msg);
							backupInfo.setVisibility(View.VISIBLE);
						}
					}
					// Cleared whether or not the dialog was still showing, so the next backup or
					// restore dialog can open.
					pendingDialogType = -1;
				} else if (pendingDialogType == DIALOG_TYPE_RESTORE) {
					// Unlike the backup dialog, the restore dialog starts the restore itself once
					// the info arrives and no check below blocks it. Its OK button only closes it.
					if (isDialogShowing(restoreDialog)) {
						// canGo stays true for status 2 (no backup), for any status not listed,
						// and for a found backup whose checksums do not match. In those cases the
						// restore broadcast is sent.
						boolean canGo = true;
						int status = intent.getIntExtra("status", -1);
						restoreDialog.findViewById(R.id.fetching).setVisibility(View.GONE);
						restoreDialog.findViewById(R.id.ok).setEnabled(true);
						ViewGroup backupInfo = (ViewGroup) restoreDialog.findViewById(R.id.backup_info);
						TextView msgView = (TextView) restoreDialog.findViewById(R.id.backup_info_msg);
						if (status == 0) { // Found
							long lastBackupTime = intent.getLongExtra("last_backup_time", 0);
							long localBackupTime = ContactBackupRestore.getBackupTimestamp();
							String md5 = ContactBackupRestore.getLocalContactsMd5(SettingsContactSyncActivity.this);
							String md5sum2 = intent.getStringExtra("md5sum");
							String md5sum3 = ContactBackupRestore.getLastRestoreMd5();
							// Restoring is skipped when the local checksum equals the backup's. It
							// is also skipped when the backup has the same timestamp as the local
							// record and the local checksum equals the one saved at the last
							// restore. Example: a backup at time T was restored, and nothing has
							// changed since.
							if (md5.equalsIgnoreCase(md5sum2)
								|| (lastBackupTime == localBackupTime && md5.equalsIgnoreCase(md5sum3))
							) {
								canGo = false;
								String msg = getString(R.string.settings_contact_sync_msg_content_restore_md5_same);
								if (msgView != null) {
									msgView.setText(msg);
									backupInfo.setVisibility(View.VISIBLE);
								}
								// Clears the restore prompt flag, so onPostCreate stops offering
								// to restore a backup that already matches.
								ContactBackupRestore.setNeedPromptRestore(false);
							}
						} else if (status == 2) {
							// nothing
						} else if (status == 4) { // Network error
							// Status 4 is a network failure. It shows its own message and blocks
							// the restore.
							String msg = getString(R.string.settings_contact_sync_err_network);
							if (msgView != null) {
								msgView.setText(msg);
								backupInfo.setVisibility(View.VISIBLE);
							}
							canGo = false;
						} else if (status < 0) {
							String msg = getString(R.string.settings_contact_sync_msg_fail_getting_info);
							if (msgView != null) {
								msgView.setText(msg);
								backupInfo.setVisibility(View.VISIBLE);
							}
							canGo = false;
						}
						// The dialog is checked again: the user may have closed it with OK or
						// Cancel before the info arrived, and then no restore is sent.
						if (canGo && isDialogShowing(restoreDialog)) {
							sendBroadcast(appIntent(ACTION_RESTORE_CONTACTS));
							restoreDialog.dismiss();
						}
					}
					// Cleared whether or not the dialog was still showing, so the next backup or
					// restore dialog can open.
					pendingDialogType = -1;
				}
				// Runs for both routes and also when no dialog was pending.
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_RESTORE_CONTACTS_PROGRESS_START)) {

			} else if (action.equals(ACTION_RESTORE_CONTACTS_PROGRESS_PROGRESS)) {
				// Each progress broadcast may carry a RestoreProgressInfo under "param". Its name
				// replaces the dialog message. A missing extra leaves the text as it is.
				if (isDialogShowing(progressDialog)) {
					ContactBackupRestore.RestoreProgressInfo info = intent.getParcelableExtra("param");
					if (info != null) {
						TextView msgView = (TextView) progressDialog.findViewById(R.id.message);
						msgView.setText(info.getName());
					}
				}
			} else if (action.equals(ACTION_RESTORE_CONTACTS_PROGRESS_FINISHED)) {
				if (isDialogShowing(progressDialog)) {
					progressDialog.dismiss();
				}
			} else if (action.equals(ACTION_RESTORE_CONTACTS_INTERRUPTING)) {
				// Shows that an interruption is under way until INTERRUPTED arrives.
				if (isDialogShowing(progressDialog)) {
					TextView msgView = (TextView) progressDialog.findViewById(R.id.message);
					if (msgView != null) {
						msgView.setText(R.string.settings_contact_sync_msg_content_fetching_contacts_interrupting);
					}
				}
			} else if (action.equals(ACTION_RESTORE_CONTACTS_INTERRUPTED)) {
				// The interruption ends the restore here, so the buttons return to the idle state
				// without a refreshInfo call.
				if (isDialogShowing(progressDialog)) {
					progressDialog.dismiss();
				}
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if ("com.quararex.youni.action.REGISTER_SUCCEEDED".equals(action)) {
				// Registration can finish while this screen is open. Recomputing the flag lets
				// applyState work again.
				registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_INIT_LAST_BACKUP_INFO_START)) {
				
			} else if (action.equals(ACTION_INIT_LAST_BACKUP_INFO_FINISHED)) {
				// Takes the new stored state. Once it equals INFO_INITIALIZED_CODE, no further
				// init requests are sent.
				lastInfoCode = ContactBackupRestore.getSmState();
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			} else if (action.equals(ACTION_AUTH_CONTACTS_START)) {
				applyState(CONTACT_SYNC_ACTION_STATE_AUTHENTICATION);
			} else if (action.equals(ACTION_AUTH_CONTACTS_FINISHED)) {
				// The auth dialog is reset from its waiting view to its input view, and its
				// buttons are enabled again before the result is checked.
				if (isDialogShowing(authDialog)) {
					int status = intent.getIntExtra("status", -1);
					authDialog.findViewById(R.id.auth_input).setVisibility(View.VISIBLE);
					authDialog.findViewById(R.id.auth_waiting).setVisibility(View.GONE);
					authDialog.findViewById(R.id.auth).setEnabled(true);
					authDialog.findViewById(R.id.cancel).setEnabled(true);
					TextView authMsg = (TextView) authDialog.findViewById(R.id.auth_msg);
					String msg = "";
					// Status 0 opens the restore flow and closes the auth dialog. Status 3 and
					// negative values keep it open with a message. Other values leave the message
					// empty.
					if (status == 0) { // success
						// showRestoreDialog runs before applyState(NONE) below, so its backup-info
						// request goes out while the state is still AUTHENTICATION.
						showRestoreDialog();
						authDialog.dismiss();
					} else if (status == 3) { // wrong name
						msg = getString(R.string.settings_contact_sync_auth_msg_wrong_name);
					} else if (status < 0) { // error
						msg = getString(R.string.settings_contact_sync_auth_msg_err_network);
					}
					// Also runs after a successful auth, then writing the empty message into the
					// dismissed dialog.
					authMsg.setText(msg);
				}
				refreshInfo();
				applyState(CONTACT_SYNC_ACTION_STATE_NONE);
			}
		}

	};

	/**
	 * Finds the views, connects the listeners, registers syncReceiver, starts the backup-state
	 * sync and binds ContactsService. The initial button state is left to onResume and later
	 * callbacks.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_contact_sync);
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		autoSyncCheckBox = (CheckBox) findViewById(R.id.autosync_checkbox);
		backupButton = (Button) findViewById(R.id.backup_button);
		restoreButton = (Button) findViewById(R.id.restore_button);
		deleteButton = (Button) findViewById(R.id.delete_button);
		lastBackupInfoView = (TextView) findViewById(R.id.info_last_backup);
		mobileInfoView = (TextView) findViewById(R.id.info_mobile);
		contactCountView = (TextView) findViewById(R.id.info_num_contact);
		backupCountView = (TextView) findViewById(R.id.info_num_backup);
		photoView = (ImageView) findViewById(R.id.info_photo);
		helpButton = (ImageButton) findViewById(R.id.help);

		autoSyncCheckBox.setOnClickListener(this);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

		backupSpinner = (ViewGroup) findViewById(R.id.backup_spin);
		deleteSpinner = (ViewGroup) findViewById(R.id.delete_spin);
		backupSpinner.setVisibility(View.GONE);
		deleteSpinner.setVisibility(View.GONE);

		// The checked-change listener is attached before setChecked so that a stored value of 1
		// relabels the box. For a stored value of 0 nothing changes state, the listener does not
		// fire, and the layout's text stays.
		autoSyncCheckBox.setOnCheckedChangeListener(this);
		autoSyncCheckBox.setChecked(
				ContactBackupRestore.getAutoSync() == 1);


		// Only actions added here reach syncReceiver. Any action it compares against without
		// adding it here is never delivered to it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quararex.youni.action.REGISTER_SUCCEEDED");
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_START);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_FINISHED);
		intentFilter.addAction(ACTION_BACKUP_CONTACTS_START);
		intentFilter.addAction(ACTION_BACKUP_CONTACTS_FINISHED);
		intentFilter.addAction(ACTION_DELETE_CONTACTS_START);
		intentFilter.addAction(ACTION_DELETE_CONTACTS_FINISHED);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_PROGRESS_START);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_PROGRESS_PROGRESS);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_PROGRESS_NEXT_PHASE);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_PROGRESS_FINISHED);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_INTERRUPTING);
		intentFilter.addAction(ACTION_RESTORE_CONTACTS_INTERRUPTED);
		intentFilter.addAction(ACTION_GET_LAST_BACKUP_INFO_START);
		intentFilter.addAction(ACTION_GET_LAST_BACKUP_INFO_FINISHED);
		intentFilter.addAction(ACTION_INIT_LAST_BACKUP_INFO_START);
		intentFilter.addAction(ACTION_INIT_LAST_BACKUP_INFO_FINISHED);
		intentFilter.addAction(ACTION_AUTH_CONTACTS_START);
		intentFilter.addAction(ACTION_AUTH_CONTACTS_FINISHED);

		// From API level 33 the registerReceiver overload with flags is used with
		// RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered. Older levels use
		// the overload without flags.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.syncReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.syncReceiver, intentFilter);
		}

		// The stored state is read before syncLastBackupState starts (on its own thread), so onPostCreate decides from the
		// value as it was before that call.
		lastInfoCode = ContactBackupRestore.getSmState();
		ContactBackupRestore.syncLastBackupState(this);

		// BIND_AUTO_CREATE starts the service if needed. The result is kept so that onDestroy
		// unbinds only after a successful bind.
		serviceBound = bindService(new Intent(this, ContactsService.class), this.serviceConnection, BIND_AUTO_CREATE);

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Nothing is offered to an unregistered account. Later registration is picked up by the
		// receiver and onResume instead.
		if (registered) {
			// Uses the value read in onCreate before syncLastBackupState, so an init request goes
			// out only if the state was not yet initialized at that point.
			if (lastInfoCode != INFO_INITIALIZED_CODE) {
				this.requestInitBackupInfo();
			}

			// A caller can pass "backup_now" to open the backup dialog right away. That branch
			// replaces the restore prompt.
			if (getIntent().getBooleanExtra("backup_now", false)) {
				// Uses the service held by AppContext rather than syncService, which is usually
				// still unbound at this point. If it is null, nothing is shown.
				IContactsService service = AppContext.getInstance().getContactsService();
				if (service != null) {
					try {
						lastState = service.getContactCount();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The dialog opens only when getContactCount returns 0. If the call throws,
					// lastState keeps its earlier value, usually -1, and nothing is shown.
					if (lastState == 0) {
						this.showBackupDialog();
					}
				}
			} else if (!ContactBackupRestore.isNoMorePromptRestore(this)
					&& ContactBackupRestore.isNeedPromptRestore() == true) {
				// Offers to restore the last backup unless the user turned the prompt off or no
				// restore is needed.
				View promptView = LayoutInflater.from(this).inflate(
						R.layout.contact_prompt_restore_view, null);
				CheckBox dontPromptCheckbox = (CheckBox) promptView
						.findViewById(R.id.no_more_prompt);
				dontPromptCheckbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton v,
									boolean isChecked) {
								ContactBackupRestore.setNoMorePromptRestore(getApplicationContext(), isChecked);
							}
						});
				// The device name and time come from the stored last-backup JSON. If parsing
				// fails, the helpers below return "" and 0.
				String lastBackupName = ContactBackupRestore.getLastBackupInfoJson();
				long lastBackupTime = parseBackupTime(lastBackupName);
				String lastBackupDevice = getBackupName(lastBackupName);
				String contactInfo = ContactBackupRestore.format(
						getString(R.string.settings_contact_sync_msg_content_restore_prompt),
						lastBackupDevice,
						ContactBackupRestore.formatDate(lastBackupTime));
				((TextView) promptView.findViewById(R.id.prompt_tip))
						.setText(contactInfo);
				// Choosing restore runs showRestoreDialog. That method sends no new dialog while a
				// backup-info request is pending.
				Builder builder = new Builder(this);
				builder.setIcon(R.drawable.ic_dialog_info);
				builder.setMessage(R.string.settings_contact_sync_msg_title_restore_contacts_prompt);
				builder.setView(promptView);
				builder.setPositiveButton(
						R.string.settings_contact_sync_btn_restore,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int id) {
								SettingsContactSyncActivity.this
										.showRestoreDialog();
							}
						});
				// The cancel handler is empty: cancelling only closes the prompt.
				builder.setNegativeButton(
						R.string.settings_contact_sync_btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int id) {

							}
						});
				// The shared key listener swallows the search key in this dialog too.
				builder.setOnKeyListener(this);
				builder.show();
			}
		}
	}

	/**
	 * Reloads the info panel from stored values. It is called from onResume and after each
	 * finished operation, and it does not touch button state.
	 */
	private void refreshInfo() {
		// Mobile
		String fmt = getString(R.string.settings_contact_sync_info_txt_mobile);
		// stripSeparators keeps only dialable characters, e.g. "+1 (555) 010-0000" becomes
		// "+15550100000". An empty or missing number is shown as "".
		String mobileNumber = AccountUtils.getSelfPhoneNumber();
		if (!TextUtils.isEmpty(mobileNumber)) {
			mobileNumber = PhoneNumberUtils.stripSeparators(mobileNumber);
		} else {
			mobileNumber = "";
		}
		// The number is formatted into the resource string by ContactBackupRestore.format.
		String method = ContactBackupRestore.format(fmt, mobileNumber);
		mobileInfoView.setText(method);
		// Contact count
		int backupContactCount = ContactBackupRestore.countContacts(this);
		String backupCountStr = String.valueOf(backupContactCount);
		contactCountView.setText(backupCountStr);
		// Number of backup
		int backupCount = ContactBackupRestore.getBackupCount();
		backupCountView.setText(String.valueOf(backupCount));
		// Date of last backup
		String noneStr = getString(R.string.settings_contact_sync_info_txt_none);
		String lastBackupTimeStr = noneStr;
		// A timestamp of 0 means there is no backup. The "none" string is then formatted into the
		// last-backup message instead of a date.
		long time = ContactBackupRestore.getBackupTimestamp(this);
		if (time != 0L) {
			lastBackupTimeStr = ContactBackupRestore.formatDate(time);
		}
		lastBackupTimeStr = ContactBackupRestore.format(
			getString(R.string.settings_contact_sync_msg_content_last_backup_time),
			lastBackupTimeStr
		);
		lastBackupInfoView.setText(lastBackupTimeStr);
		// Photo
		String path = FileUtils.getPhotoPath();
		File file = new File(path);
		// decodeFile returns null for unreadable data, which leaves the photo as it was.
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				bitmap = BitmapUtils.createPhotoBitmap(bitmap);
				photoView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Disables all four controls without touching visibility. onResume uses it before any state is
	 * known and for unregistered accounts.
	 */
	private void disableButtons() {
		autoSyncCheckBox.setEnabled(false);
		backupButton.setEnabled(false);
		restoreButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	/**
	 * Maps a state code to the enabled and visible state of the buttons, then applies overrides
	 * that hold in every state.
	 */
	private void applyState(final int state) {
		// When unregistered, lastState is not updated either, so onResume later reapplies the
		// older value.
		if (!registered) {
			return;
		}

		lastState = state;

		// The auto-sync checkbox is enabled in every state, including during operations.
		autoSyncCheckBox.setEnabled(true);

		// Idle state: every button is visible and enabled, and both spinners are hidden. The
		// checks after the branches may then disable some buttons again.
		if (state == CONTACT_SYNC_ACTION_STATE_NONE) {
			backupButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			backupButton.setEnabled(true);
			restoreButton.setEnabled(true);
			deleteButton.setEnabled(true);
			backupSpinner.setVisibility(View.GONE);
			deleteSpinner.setVisibility(View.GONE);
		} else if (state == CONTACT_SYNC_ACTION_STATE_BACKUP) {
			backupButton.setVisibility(View.GONE);
			backupSpinner.setVisibility(View.VISIBLE);
			restoreButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else if (state == CONTACT_SYNC_ACTION_STATE_RESTORE) {
			restoreButton.setEnabled(false);
			backupButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else if (state == CONTACT_SYNC_ACTION_STATE_DELETE) {
			deleteButton.setVisibility(View.GONE);
			deleteSpinner.setVisibility(View.VISIBLE);
			backupButton.setEnabled(false);
			restoreButton.setEnabled(false);
		}

		// These checks run after the branch, so they win even in the idle state. Example: an
		// initialized record with timestamp 0, meaning no backup exists, keeps restore and delete
		// disabled.
		if (ContactBackupRestore.isBackupInfoInitialized() && ContactBackupRestore.getBackupTimestamp() == 0) {
			restoreButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
		// A required authentication keeps delete disabled.
		if (ContactBackupRestore.getNeedAuth() == 1) {
			deleteButton.setEnabled(false);
		}
		// With no local contacts there is nothing to back up.
		if (ContactBackupRestore.countContacts(this) == 0) {
			backupButton.setEnabled(false);
		}
	}

	/**
	 * Reverses onCreate: unregisters the receiver, unbinds the service and drops this activity
	 * from ActivityStack.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, broadcasts still in flight no longer reach the screen.
		unregisterReceiver(this.syncReceiver);
		// unbindService throws if the service is not bound. The flag records whether bindService
		// succeeded.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
		}
		// Cleared because onServiceDisconnected is not called when the activity unbinds itself.
		this.syncService = null;
		ActivityStack.unregisterActivity(this);
	}

	/**
	 * Reapplies the last known state, refreshes the info panel and disables everything for an
	 * unregistered account.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Before the service or a broadcast has set a state, the buttons stay disabled.
		if (lastState == -1) {
			disableButtons();
		} else {
			applyState(lastState);
		}

		// Recomputed after applyState, so applyState above ran with the earlier value. The check
		// below disables the buttons if the account is now unregistered.
		registered = !TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber());

		refreshInfo();

		if (!registered) {
			disableButtons();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Paired with the ActivityStack.unregisterActivity call in onDestroy.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	/**
	 * Handles clicks on back, auto-sync, backup, restore, delete and help. Each of the sync
	 * actions is also logged through EventLogger.
	 */
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.autosync_checkbox) {
			// The click listener runs after the box has toggled, so isChecked is already the new
			// value. Turning it on asks first. Turning it off is saved at once.
			if (autoSyncCheckBox.isChecked()) {
				View promptView = LayoutInflater.from(this).inflate(
						R.layout.contact_auto_sync_wifi_dialog, null);
				Builder builder = new Builder(this);
				builder.setIcon(R.drawable.ic_dialog_info);
				builder.setMessage(R.string.settings_contact_sync_autosync);
				builder.setView(promptView);
				// Yes saves auto sync as 1 and the network type from the dialog's checkbox: 1 when
				// it is checked, 0 when it is not.
				builder.setPositiveButton(R.string.message_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int id) {
								ContactBackupRestore.setAutoSync(autoSyncCheckBox.isChecked() ? 1 : 0);
								final CheckBox wifiOnlyCheckBox = (CheckBox) ((YNAlertDialog) dialog)
										.findViewById(R.id.msg_checkbox);
								ContactBackupRestore.setAutoSyncNetType(!wifiOnlyCheckBox.isChecked() ? 0 : 1);

							}
						});
				// No unchecks the box and saves 0.
				builder.setNegativeButton(R.string.message_no,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int id) {
								autoSyncCheckBox.setChecked(false);
								ContactBackupRestore.setAutoSync(autoSyncCheckBox.isChecked() ? 1 : 0);
							}
						});
				builder.setOnKeyListener(this);
				// Cancelling the dialog also unchecks the box and saves 0, so the box never stays
				// checked without a saved 1.
				builder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						autoSyncCheckBox.setChecked(false);
						ContactBackupRestore.setAutoSync(0);
					}
				});
			} else {
				// Unchecked means the box is saved as 0 here.
				ContactBackupRestore.setAutoSync(autoSyncCheckBox.isChecked() ? 1 : 0);
			}
			// Logged right away with the box's current value, before the user answers the
			// confirmation dialog.
			EventLogger.logEventWithValue(this, "contact_auto_backup", null, ""+autoSyncCheckBox.isChecked());

		} else if (v.getId() == R.id.backup_button) {
			this.showBackupDialog();

			EventLogger.logEvent(this, "contact_backup", null);

		} else if (v.getId() == R.id.restore_button) {
			this.showRestoreDialog();

			EventLogger.logEvent(this, "contact_restore", null);

		} else if (v.getId() == R.id.delete_button) {
			// Deleting asks for confirmation, and only the positive button sends the delete
			// request.
			final YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_dialog_info);
			builder.setMessage(R.string.settings_contact_sync_delete_dialog_title);
			builder.setTitle(R.string.settings_contact_sync_delete_dialog_msg);
			builder.setPositiveButton(R.string.settings_contact_sync_delete_dialog_confirm_delete,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog, final int id) {
							sendBroadcast(appIntent(ACTION_DELETE_CONTACTS));
						}
					});
			builder.setNegativeButton(R.string.settings_contact_sync_btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog, final int id) {
						}
					});
			builder.setOnKeyListener(this);
			// An earlier delete dialog is dismissed so that at most one is open.
			if (isDialogShowing(this.deleteDialog)) {
				this.deleteDialog.dismiss();
			}
			this.deleteDialog = builder.show();

			EventLogger.logEvent(this, "contact_delete", null);

		} else if (v.getId() == R.id.help) {
			// Opens the help screen as a separate activity.
			final Intent intent = new Intent(this, SettingsContactSyncHelpActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Relabels the auto-sync box on every change, including the setChecked calls in the dialog
	 * callbacks.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		if (isChecked) {
			buttonView.setText(R.string.settings_contact_sync_auto_on);
		} else {
			buttonView.setText(R.string.settings_contact_sync_auto_off);
		}
	}

	/**
	 * Values of pendingDialogType. They tell the receiver which dialog receives the backup info.
	 */
	private static final int DIALOG_TYPE_BACKUP = 0;
	private static final int DIALOG_TYPE_RESTORE = 1;

	/**
	 * Opens the backup confirmation dialog and requests the last backup info. The receiver fills
	 * in the message and enables the buttons when that info arrives.
	 */
	private void showBackupDialog() {
		// While a backup or restore request is pending, the call does nothing.
		if (pendingDialogType == -1) {
			final Dialog dialog = new Dialog(this, R.style.SyncDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.contact_backup_firsttime_from_auto_dialog);
			dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
					sendBroadcast(appIntent(ACTION_BACKUP_CONTACTS));
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
			// Not cancelable, so the dialog is closed only through its buttons.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(this);
			if (isDialogShowing(this.backupDialog)) {
				this.backupDialog.dismiss();
			}
			this.backupDialog = dialog;
			dialog.show();
			// Set before the request so that GET_LAST_BACKUP_INFO_FINISHED is routed to this
			// dialog.
			pendingDialogType = DIALOG_TYPE_BACKUP;
			this.requestLastBackupInfo();
		}
	}

	/**
	 * Package-private final. It is called from the restore button, the prompt in onPostCreate and
	 * a successful auth.
	 */
	final void showRestoreDialog() {
		// The init request is sent even when a pending request keeps the dialog from opening.
		if (lastInfoCode != INFO_INITIALIZED_CODE) {
			this.requestInitBackupInfo();
		}
		// While a backup or restore request is pending, no dialog opens.
		if (pendingDialogType == -1) {
			final Dialog dialog = new Dialog(this, R.style.SyncDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.contact_restore_dialog);
			// OK and Cancel both only close the dialog. The restore broadcast is sent by the
			// receiver while the dialog is still showing, so closing it early stops the restore.
			dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.setOnKeyListener(this);
			if (isDialogShowing(this.restoreDialog)) {
				this.restoreDialog.dismiss();
			}
			this.restoreDialog = dialog;
			dialog.show();
			// Set before the request so that GET_LAST_BACKUP_INFO_FINISHED is routed to this
			// dialog.
			pendingDialogType = DIALOG_TYPE_RESTORE;
			this.requestLastBackupInfo();
		}
	}

	/**
	 * The answer arrives as GET_LAST_BACKUP_INFO_START and _FINISHED broadcasts handled in
	 * syncReceiver.
	 */
	private void requestLastBackupInfo() {
		sendBroadcast(appIntent(ACTION_GET_LAST_BACKUP_INFO));
	}

	/**
	 * The answer arrives as INIT_LAST_BACKUP_INFO_FINISHED, which updates lastInfoCode.
	 */
	private void requestInitBackupInfo() {
		sendBroadcast(appIntent(ACTION_INIT_LAST_BACKUP_INFO));
	}

	/**
	 * setPackage limits delivery to receivers in this app's own package.
	 */
	private Intent appIntent(final String action) {
		return new Intent(action).setPackage(getPackageName());
	}

	/**
	 * A null dialog counts as not showing, so fields that were never set can be passed in.
	 */
	private static boolean isDialogShowing(final Dialog dialog) {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Shared key listener for every dialog here. It consumes only the search key, and returning
	 * false for other keys leaves them to normal handling.
	 */
	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// Swallow the search key while a dialog is shown
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Returns 0 when getBackupTime throws BackupException or returns null.
	 */
	private static long parseBackupTime(final String filename) {
		Long time = 0L;
		try {
			time = ContactBackupRestore.getBackupTime(filename);
		} catch (final ContactBackupRestore.BackupException e) {
			e.printStackTrace();
		}
		// The Long from getBackupTime is unboxed only after the null check.
		return time != null ? time : 0L;
	}

	/**
	 * Returns "" when getBackupSpaceName throws. The value is then formatted into the restore
	 * prompt.
	 */
	private static String getBackupName(final String filename) {
		String name = "";
		try {
			name = ContactBackupRestore.getBackupSpaceName(filename);
		} catch (final ContactBackupRestore.BackupException e) {
			e.printStackTrace();
		}
		return name;
	}

}
