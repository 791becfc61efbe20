/*
 * Shows a page of up to five contacts whose avatars can be selected, then sends invites to the
 * selected phone numbers. onCreate takes the contact list from the launching intent or, if there
 * is none, loads it in LoadContactsTask; both paths end in showContacts, which fills the name and
 * avatar views and selects every shown contact. Avatar or name clicks toggle an avatar's selected
 * state, and the invite click reads those states to build the list of numbers. The returnToMain
 * and startFromInvite flags, set once in onCreate, decide how skip, invite and back leave the page
 * and which click is recorded.
 */
package com.quararex.youni.modules.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.inbox.ConversationBinder;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.inbox.StrangerMessageBoxActivity;
import com.quararex.youni.modules.ContactManager.ContactInfo;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.update.UpdateManager2;

import java.util.ArrayList;

public class InvitePageActivity extends Activity implements OnClickListener {

    private Button skipButton;
    private Button inviteButton;
    /**
     * The selected state of these views is the only record of which contacts to invite; slot i
     * pairs with contacts.get(i) and nameViews[i].
     */
    private ImageView[] avatars;
    private TextView[] nameViews;
    private ArrayList<ContactInfo> contacts;
    private LoadContactsTask loadTask;
    private ProgressBar progressBar;
    /**
     * True only when the intent has no "invite_contacts" extra; then skip and invite open the main
     * screen instead of just finishing.
     */
    private boolean returnToMain;
    /**
     * Defaults to false; when true, skip and back record a one-click and invite records a
     * two-click.
     */
    private boolean startFromInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_page);
        skipButton = (Button) findViewById(R.id.btn_skip);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        skipButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);

        avatars = new ImageView[5];
        nameViews = new TextView[5];

        avatars[0] = (ImageView) findViewById(R.id.character1);
        avatars[1] = (ImageView) findViewById(R.id.character2);
        avatars[2] = (ImageView) findViewById(R.id.character3);
        avatars[3] = (ImageView) findViewById(R.id.character4);
        avatars[4] = (ImageView) findViewById(R.id.character5);

        nameViews[0] = (TextView) findViewById(R.id.name1);
        nameViews[1] = (TextView) findViewById(R.id.name2);
        nameViews[2] = (TextView) findViewById(R.id.name3);
        nameViews[3] = (TextView) findViewById(R.id.name4);
        nameViews[4] = (TextView) findViewById(R.id.name5);

        // If the extra is present but holds no list, contacts stays null, so the load task runs
        // while returnToMain stays false.
        if (getIntent().hasExtra("invite_contacts")) {
            contacts = getIntent().getParcelableArrayListExtra(
                    "invite_contacts");
            startFromInvite = getIntent().getBooleanExtra(
                    "start_from_invite", false);
        } else {
            returnToMain = true;
        }
        if (contacts == null) {
            loadTask = new LoadContactsTask();
            loadTask.execute();
        } else {
            showContacts(contacts);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps AsyncTask from calling onPostExecute, so showContacts never touches the
        // views after destroy.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private final class LoadContactsTask extends
            AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... params) {
            // The MMS contacts are used only when this returns null; an empty list is kept and
            // shows nothing.
            ArrayList<ContactInfo> contacts = InviteHelper.getInviteContacts(
                    getApplicationContext(), true);
            if (contacts == null) {
                contacts = InviteHelper
                        .getMmsContacts(getApplicationContext());
            }
            return contacts;
        }

        @Override
        protected final void onPostExecute(Object result) {
            ArrayList<ContactInfo> contacts = (ArrayList<ContactInfo>) result;
            // Until this runs, contacts is null and an invite click only dispatches the task,
            // neither sending nor leaving the page.
            InvitePageActivity.this.contacts = contacts;
            showContacts(contacts);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_skip:
            EventLogger.logEvent(this, "splash_invite_skip", null);
            if (returnToMain) {
                openMainScreen();
            } else {
                if (startFromInvite) {
                    InviteHelper.recordOneClick(this);
                }
                finish();
            }
            break;
        case R.id.btn_invite:
            QidianTaskHelper.dispatchTask(this, "2", true);
            ArrayList<ContactInfo> contacts = this.contacts;
            if (contacts != null) {
                ArrayList<String> numbers = new ArrayList<String>();
                int n = contacts.size();
                // The numbers are joined with "|" for the stats report, e.g. selecting 111 and 222
                // gives "111|222"; the inited flag keeps a separator off the front.
                StringBuilder args = new StringBuilder();
                boolean inited = false;
                for (int i = 0; i < n; i++) {
                    ContactInfo contactInfo = contacts.get(i);
                    // Relies on slot i of the views matching index i of the list, as set up by
                    // showContacts.
                    if (avatars[i].isSelected()) {
                        numbers.add(contactInfo.phoneNumber);
                        if (inited) {
                            args.append("|");
                        } else {
                            inited = true;
                        }
                        args.append(contactInfo.phoneNumber);
                    }
                }
                String[] phones = new String[numbers.size()];
                numbers.toArray(phones);
                // With nothing selected there is no toast, send or report, but the page still
                // leaves below.
                if (phones.length > 0) {
                    Toast.makeText(this.getApplicationContext(), R.string.invitation_message_sended,
                            Toast.LENGTH_SHORT).show();
                    InviteHelper.sendInviteToNumbers(this, phones,
                            DualSimManager.getInstance(this).getDefaultSim(), null, "5");
                    InviteHelper.reportInviteStats(InvitePageActivity.this, "invite_click", "5",
                            args.toString());
                }
                if (returnToMain) {
                    openMainScreen();
                } else {
                    if (startFromInvite) {
                        InviteHelper.recordTwoClick(this);
                    }
                    finish();
                }
            }
            break;
        case R.id.character1:
        case R.id.character2:
        case R.id.character3:
        case R.id.character4:
        case R.id.character5:
            // An avatar toggles itself; each name case below toggles the avatar in the same slot,
            // so either view changes the selection.
            v.setSelected(!v.isSelected());
            break;
        case R.id.name1:
            avatars[0].setSelected(!avatars[0].isSelected());
            break;
        case R.id.name2:
            avatars[1].setSelected(!avatars[1].isSelected());
            break;
        case R.id.name3:
            avatars[2].setSelected(!avatars[2].isSelected());
            break;
        case R.id.name4:
            avatars[3].setSelected(!avatars[3].isSelected());
            break;
        case R.id.name5:
            avatars[4].setSelected(!avatars[4].isSelected());
            break;
        }

    }

    /**
     * These caches are cleared before the main screen starts, so it reloads contact and
     * conversation data rather than showing stale entries.
     */
    private void openMainScreen() {
        ContactNameResolver.getInstance().refresh();
        ConversationBinder.clearCache();
        InboxListFragment.reset();
        StrangerMessageBoxActivity.clearContactCache();

        startActivity(new Intent(this, YouniActivity.class));
        UpdateManager2.getInstance().checkUpdate();
        finish();
        // A zero transition swaps this page for the main screen with no animation.
        overridePendingTransition(0, 0);
    }

    private void showContacts(ArrayList<ContactInfo> cur) {
        progressBar.setVisibility(View.GONE);
        // The progress bar is hidden even for an empty result; no listeners are attached then, so
        // no avatar can be toggled.
        if (cur == null || cur.size() == 0) {
            return;
        }
        final int total = cur.size();
        int i = 0;
        while (i < total) {
            ContactInfo cinfo = cur.get(i);
            nameViews[i].setText(cinfo.displayName);
            // Every shown contact starts selected, so an invite click with no changes invites all
            // of them.
            avatars[i].setSelected(true);
            avatars[i].setOnClickListener(this);
            nameViews[i].setOnClickListener(this);
            i++;
        }
        // The slots after the last contact are deselected, up to the fifth view.
        while (i < 5) {
            avatars[i++].setSelected(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back counts the same as skip for the one-click record, but unlike skip it never
                // opens the main screen; default key handling still runs after.
                if (startFromInvite) {
                    InviteHelper.recordOneClick(this);
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
