/*
 * Lets the user pick which contacts' SMS to restore from a server backup. onCreate registers a
 * status receiver and asks BackupManager for the backed-up contact list. onResult copies that list
 * and starts QueryContactsThread, which matches the numbers against the local contacts table,
 * names each entry and posts message 1 so the handler builds the list adapter on the UI thread.
 * The buttons stay inert until loaded is set. OK broadcasts the chosen numbers as a restore
 * request and opens a progress dialog that the receiver updates; the screen closes when the
 * restore-done broadcast arrives.
 */
package com.quararex.youni.modules.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.ActivityTracker;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.FriendInfo;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.providers.YouniContracts.ContactsTable;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class BackUpContactSelectActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, ResultListener {
    private static final String TAG = BackUpContactSelectActivity.class
            .getSimpleName();

    Context context;

    private ProgressBar progressBar;

    private ListView contactListView;

    private Button backButton;

    private Button allButton;

    private Button contactButton;

    private Button okButton;

    /**
     * Holds the backed-up entries. onResult sets it only when the server returned at least one
     * entry, and the worker thread reads it.
     */
    private ArrayList<ContactBackupItem> contacts;

    /**
     * Holds each backup item's getCount value, appended once per item in the same loop that fills
     * allContacts.
     */
    private ArrayList<Integer> contactIds;

    /**
     * Holds every backup address with its resolved display name; it is built on the worker thread
     * and handed to the adapter.
     */
    private RecipientList allContacts;

    private BackupContactAdapter adapter;

    /**
     * Holds the current selection, keyed by display name and phone, and is shared with the adapter
     * through setSelection.
     */
    private RecipientList selectedContacts;

    /**
     * Set only after the adapter exists. Until then onClick ignores every button except back,
     * because adapter, friends and selectedContacts are not yet built.
     */
    private boolean loaded = false;

    /**
     * Holds the local contacts whose number matched a backup number; QueryContactsThread fills it.
     */
    private ArrayList<FriendInfo> friends;

    /**
     * This subclass instance adds to the shared status handling by closing the activity when a
     * restore completes.
     */
    private BSReceiver receiver = new MyBSReceiver();

    private YNAlertDialog dialog;

    /**
     * Holds the channel data that getDisplayName uses to name "nrobot_" addresses.
     */
    private SparseArray<ChannelInfo> paperIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_backup_contact_select);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        backButton = (Button) findViewById(R.id.btn_back);
        allButton = (Button) findViewById(R.id.btn_all);
        contactButton = (Button) findViewById(R.id.btn_contact);
        okButton = (Button) findViewById(R.id.btn_ok);
        backButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // The receiver builds its toasts and dialogs from this context, so the context is set
        // before registration.
        receiver.setContext(this);
        final IntentFilter filter = new IntentFilter();
        // Only the four restore-related actions are listened for; the backing-up-done action is
        // not added.
        filter.addAction("com.quararex.youni.action_sms_bs_restoring_done");
        filter.addAction("com.quararex.youni.action_sms_bs_progress");
        filter.addAction("com.quararex.youni.action_sms_bs_fail");
        filter.addAction("com.quararex.youni.action_sms_bs_busy");
        context.registerReceiver(receiver, filter);
        // The result comes back through onResult, because this activity is passed as the
        // ResultListener.
        BackupManager.fetchContacts(this, this);
        // These are loaded here so channel names are available before the worker thread resolves
        // them.
        paperIcons = PaperManager.loadPapers();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops the spinner, then unregisters the receiver registered in onCreate, keeping the two
        // calls paired.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        context.unregisterReceiver(receiver);
        ActivityTracker.onActivityDestroy(this);
    };

    protected void onStop() {
        super.onStop();
    };

    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStart(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter returns the row's phone number as its item.
        String phone = (String) adapter.getItem(position);
        boolean added = false;
        // The first local contact whose number matches wins. Its name and contact id are used, as
        // in QueryContactsThread.
        for (FriendInfo info : friends) {
            if (PhoneNumberUtils2.compare(info.phone, phone)) {
                toggleSelection(info.name, phone, info.contactId);
                added = true;
                break;
            }
        }
        if (!added) {
        	// An unmatched number gets the same fallback name the worker thread uses: a robot or
        	// self name, or else the raw number.
        	if(isRobot(phone)) {
        		toggleSelection(getDisplayName(phone), phone, 0);
        	} else {
        		toggleSelection(phone, phone, 0);
        	}
        }
        // The selection is passed again and the adapter refreshed so the rows show the toggle.
        adapter.setSelection(selectedContacts);
        adapter.refresh();
    }

    /**
     * Membership is checked by the (displayName, phone) pair: a first click adds the pair and a
     * second click with the same pair removes it.
     */
    private void toggleSelection(String displayName, String phone, long contactId) {
        if (!selectedContacts.contains(displayName, phone)) {
            selectedContacts.addOrUpdate(displayName, phone, contactId);
        } else {
            selectedContacts.remove(displayName, phone);
        }
    }

    @Override
    public final void onResult(int code, Object data) {
        // Code 0 means the fetch succeeded; any other code is shown as a network error.
        if (code == 0) {
            LinkedList<ContactBackupItem> contacts = (LinkedList<ContactBackupItem>) data;
            if (contacts != null && contacts.size() > 0) {
                // The entries are copied into an ArrayList. The field stays unchanged when the
                // server has nothing, and the worker thread starts only for a non-empty list.
                this.contacts = new ArrayList<ContactBackupItem>();
                for (ContactBackupItem item : contacts) {
                    this.contacts.add(item);
                }
                new QueryContactsThread().start();
            } else {
                Toast.makeText(this, R.string.sms_no_backup_on_server,
                        Toast.LENGTH_SHORT).show();
            }
            // The spinner is hidden as soon as the server answers; the list appears later, once
            // the thread posts to the handler.
            progressBar.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
                    .show();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onProgress(int action, int percent) {

    }

    /**
     * Runs off the UI thread because it queries the content provider; it reports back only by
     * sending message 1 to handler.
     */
    private final class QueryContactsThread extends Thread {

        public QueryContactsThread() {
            super("queryContactInfo");
        }

        @Override
        public final void run() {
            if (!contacts.isEmpty()) {
                Iterator<ContactBackupItem> iterator = contacts.iterator();
                // Look up local contacts for every non-robot number in the backup
                final StringBuilder sb = new StringBuilder();
                // Builds a selection such as sid IN ('123','456'), with each normalized number
                // quoted by sqlEscapeString.
                sb.append("sid IN ").append('(');
                for (boolean first = true; iterator.hasNext();) {
                    String phone = iterator.next().getPhone();
                    String number = PhoneNumberUtils2.normalizeNumber(phone);
                    // Numbers that normalize to empty, empty addresses, and robot or self
                    // addresses are left out of the query.
                    if (!TextUtils.isEmpty(number)
                            && !TextUtils.isEmpty(phone)
                            && !isRobot(phone)) {
                        if (first) {
                            sb.append(DatabaseUtils.sqlEscapeString(number));
                            first = false;
                        } else {
                            sb.append(',').append(DatabaseUtils.sqlEscapeString(number));
                        }
                    }
                }
                sb.append(')');
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(ContactsTable.contactsUri,
                            new String[] {"display_name",
                                    "phone_number", "contact_id"},
                            sb.toString(), null, null);
                    if (cursor != null) {
                        friends = new ArrayList<FriendInfo>();
                        // Rewinds before the loop so the first moveToNext lands on the first row.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);
                            String number = cursor.getString(1);
                            final long contactId = cursor.getLong(2);
                            FriendInfo friend = new FriendInfo(name, number,
                                    contactId);
                            friends.add(friend);
                        }
                    }
                } finally {
                    // The cursor is closed in finally so it is released even if reading a row
                    // throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Each run starts from fresh lists, and the selection starts empty.
            allContacts = new RecipientList();
            contactIds = new ArrayList<Integer>();
            selectedContacts = new RecipientList();

            for (ContactBackupItem contact : contacts) {
                String address = contact.getPhone();
                // A group-room address takes the room's name, or a default room name when
                // RoomManager returns no room.
                if (MucHelper.hasMucDomain(address)) {
                    final RoomItem room = RoomManager.getRoom(address);
                    if (room != null) {
                        String name = room.getDisplayName(context);
                        allContacts.addOrUpdate(name, address, 0);
                        contactIds.add(contact.getCount());
                    } else {
                        String name = getString(R.string.room_name_default);
                        allContacts.addOrUpdate(name, address, 0);
                        contactIds.add(contact.getCount());
                    }
                } else if(isRobot(address)) {
                	allContacts.addOrUpdate(getDisplayName(address), address, 0);
                	contactIds.add(contact.getCount());
                } else {
                    boolean added = false;
                    // An ordinary number takes the first matching local contact's name and id;
                    // otherwise it shows the number itself with id 0.
                    for (FriendInfo info : friends) {
                        if (PhoneNumberUtils2.compare(info.phone, address)) {
                            allContacts
                                    .addOrUpdate(info.name, address, info.contactId);
                            contactIds.add(contact.getCount());
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        allContacts.addOrUpdate(contact.getPhone(),
                                contact.getPhone(), 0);
                        contactIds.add(contact.getCount());
                    }
                }
            }
            // Hands off to the UI thread, since views may be touched only there.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * This handler is created in a field initializer, so it is bound to the thread that constructs
     * the activity, which is the main thread.
     */
    private Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    contactListView = (ListView) findViewById(R.id.contactLv);

                    contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    adapter = new BackupContactAdapter(
                            BackUpContactSelectActivity.this, allContacts,
                            contactIds);
                    // The selection starts empty; later changes reach the adapter through further
                    // setSelection calls.
                    adapter.setSelection(selectedContacts);
                    contactListView.setAdapter(adapter);
                    contactListView
                            .setOnItemClickListener(BackUpContactSelectActivity.this);
                    // From here on the buttons respond.
                    loaded = true;
                    break;
            }
        };
    };

    public class MyBSReceiver extends BSReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Base handling runs first, so the dialog is dismissed and the toast shown before the
            // activity finishes.
            super.onReceive(context, intent);
            if (intent != null) {
                String action = intent.getAction();
                if ("com.quararex.youni.action_sms_bs_backing_up_done".equals(action)) {
                } else if ("com.quararex.youni.action_sms_bs_restoring_done".equals(action)) {
                    // A completed restore closes the selection screen.
                    finish();
                } else if ("com.quararex.youni.action_sms_bs_progress".equals(action)) {
                } else if ("com.quararex.youni.action_sms_bs_fail".equals(action)) {
                } else if ("com.quararex.youni.action_sms_bs_busy".equals(action)) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (!loaded) {
                    return;
                }
                // Nothing happens when no contact is selected.
                int count = selectedContacts.size();
                if (count > 0) {
                    // Connectivity is checked before anything is sent, so a missing connection
                    // only shows a toast.
                    boolean connectionOK = ViewUtils.isNetworkAvailable(context);
                    if (!connectionOK) {
                        ArchiveHelper.showToast(context,
                                R.string.update_network_error);
                        return;
                    }
                    EventLogger.logEvent(context, "sms_bs_restore", null);
                    // Only the numbers are sent; the display names stay on this screen.
                    ArrayList<String> numbers = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        Recipients re = selectedContacts.get(i);
                        numbers.add(re.getNumber());
                    }
                    // Whoever handles this broadcast starts the restore. Progress, failure and
                    // completion come back through the receiver.
                    Intent i = new Intent("com.quararex.youni.action_sms_bs_restoring");
                    i.putStringArrayListExtra("contacts", numbers);
                    context.sendBroadcast(i);
                    final String message = context
                            .getString(R.string.sms_bs_restore_progress_msg);
                    final View contentView = LayoutInflater.from(context)
                            .inflate(R.layout.sms_bs_progress, null);
                    TextView tv = (TextView) contentView
                            .findViewById(R.id.message);
                    tv.setText(message);
                    ProgressBar bar = (ProgressBar) contentView
                            .findViewById(R.id.progress);
                    bar.setProgress(0);
                    final YNAlertDialog.Builder builder = new YNAlertDialog.Builder(
                            context);
                    builder.setMessage(R.string.sms_bs_dlg_title);
                    builder.setView(contentView);
                    // The negative button asks the restore to go on in the background and the
                    // positive button cancels it. Each only sends a broadcast and lets the dialog
                    // close.
                    builder.setNegativeButton(R.string.sms_bs_restore_progress_btn_bg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent i = new Intent(
                                            "com.quararex.youni.action_sms_bs_cancel_bg");
                                    context.sendBroadcast(i);
                                }
                            });
                    builder.setPositiveButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent i = new Intent(
                                            "com.quararex.youni.action_sms_bs_cancel");
                                    context.sendBroadcast(i);
                                }
                            });
                    dialog = builder.show();
                    // From now on, progress broadcasts move this dialog's bar, and done, fail or
                    // busy broadcasts dismiss it.
                    receiver.setProgressDialog(dialog);
                }
                break;
            case R.id.btn_all:
                if (!loaded) {
                    return;
                }
                // The button's label records the mode. If it reads cancel-all, everything is
                // deselected and the label goes back to select-all; otherwise everything is
                // selected and the label becomes cancel-all.
                if (allButton != null
                        && allButton.getText().equals(
                                getString(R.string.sms_selcect_cancel_all))) {
                    adapter.selectAll(false);
                    allButton.setText(getString(R.string.tab_select_all));
                } else {
                    adapter.selectAll(true);
                    allButton.setText(getString(R.string.sms_selcect_cancel_all));
                }
                break;
            case R.id.btn_contact:
                if (!loaded) {
                    return;
                }
                // Selects the local contacts found in the backup. After the clear, a friend's
                // first toggle adds it.
                selectedContacts.clear();
                adapter.selectAll(false);
                for (FriendInfo info : friends) {
                    toggleSelection(info.name, info.phone, info.contactId);
                }
                adapter.setSelection(selectedContacts);
                adapter.refresh();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Returns true for addresses starting with one of four prefixes, and also for the user's own
     * number.
     */
    private static boolean isRobot(String address) {
		boolean isRobot = address.startsWith("frobot")
				|| address.startsWith("nrobot_")
				|| address.startsWith("krobot_001")
				|| address.startsWith("grobot");
		// A match with the user's own number can only turn the result to true; a non-matching
		// number keeps the prefix result.
		isRobot = PhoneNumberUtils2.compare(address,
				AccountUtils.getSelfPhoneNumber()) ? true : isRobot;
		return isRobot;
	}
	
	/**
	 * Picks a resource string for three of the prefixes, a channel name from paperIcons for
	 * "nrobot_", and the self-message name for the user's own number.
	 */
	private String getDisplayName(String address) {
		String name = null;
		if (address.startsWith("krobot_001")) {
			name = context.getString(R.string.youni_robot);
		} else if (address.startsWith("frobot")) {
			name = context.getString(R.string.frobot_name);
		} else if (address.startsWith("grobot")) {
			name = context.getString(R.string.grobot_name);
		} else if (address.startsWith("nrobot_")) {
			name = PaperManager.resolveChannelName(paperIcons, address);
		} else if (PhoneNumberUtils2.compare(address, AccountUtils.getSelfPhoneNumber())) {
			name = context.getString(R.string.webyouni_self_message_name);
		}
		// If no branch matched, or resolveChannelName gave null or empty, the address itself is
		// shown.
		if (TextUtils.isEmpty(name)) {
			name = address;
		}
		return name;
	}
}
