/*
 * Lets the user pick one or more contacts from the local contacts table and hands the choice back
 * to the caller. onCreate reads the caller's options, builds a CompositeAdapter with two
 * query-backed adapters and one filtering search adapter under a search-bar header, then starts
 * two asynchronous queries (token 2 for names whose pinyin starts with a to z, token 3 for the
 * rest). It may also start background loads for the optional recent and group tabs. The selection
 * lives in the presenter's RecipientList: clicks go to the presenter, which calls back through
 * onRefresh so that refreshSelection redraws every list, the chip view and the counter. The Save
 * button packs the list into the result Intent and finishes.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityTracker;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.CompositeAdapter;
import com.quararex.youni.modules.SearchController;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contacts.ContactSelectPresenter;
import com.quararex.youni.modules.contacts.ContactSelectResultView;
import com.quararex.youni.modules.contacts.ContactsListListener;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.TagGroup;
import com.quararex.youni.modules.newchat.GroupContactsAdapter;
import com.quararex.youni.modules.newchat.RecentContact;
import com.quararex.youni.modules.newchat.RecentContactsAdapter;
import com.quararex.youni.modules.newchat.ContactListAdapter;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.newchat.SelectedContactView;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.SingleLineFilter;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.widget.T9Keyboard;
import com.quararex.youni.widget.ProgressOverlay;

import java.util.ArrayList;

public class ContactSelectActivity extends Activity implements
        View.OnClickListener, AbsListView.OnScrollListener,
        android.widget.AdapterView.OnItemClickListener,
        LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener,
        SelectedContactView.OnContactClickListener, ContactsListListener {

    /**
     * Receives both contact queries on the main thread and hands each cursor to the adapter
     * matching its token. Token 2 also rebuilds the letter index for the quick scroll bar.
     */
    private final class ContactQueryHandler extends AsyncQueryHandler {
        public ContactQueryHandler(ContentResolver contentresolver) {
            super(contentresolver);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // After onDestroy no adapter will take ownership of a late cursor, so it is closed
            // here to avoid leaking it.
            if (destroyed) {
                if (cursor != null)
                    cursor.close();
                return;
            }
            if (token == 2) {
                alphaAdapter.setCursor(cursor);
                // The preset selection runs only on the first cursor for each token, so a later
                // requery cannot re-add recipients the user has since removed.
                if (!alphaLoaded) {
                    selectPreset(cursor);
                    alphaLoaded = true;
                }
                // Maps each initial letter to its first list position for the quick scroll bar.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(-1);
                    // Slot 0 is the top of the list, slots 1 to 26 are a to z, and slot 27 is one
                    // past the last alpha row. For example, with headerCount 1 and rows "apple",
                    // "bob", "dan", the slots for a, b and d get 1, 2 and 3. c, which has no rows,
                    // is back-filled with 3, and slot 27 becomes 4.
                    boolean seen[] = new boolean[28];
                    int offset = headerCount;
                    letterIndex[0] = 0;
                    seen[0] = true;
                    letterIndex[27] = offset + cursor.getCount();
                    while (cursor.moveToNext()) {
                        // Column 8 is read as the pinyin name. Its first letter decides the slot.
                        String pinyin = cursor.getString(8);
                        if (!TextUtils.isEmpty(pinyin.trim())) {
                            int first = pinyin.toLowerCase().charAt(0);
                            if (first < 97) {
                                if (seen[0])
                                    ;
                            } else if (first <= 122) {
                                // Lowercase 'a' is 97, so 'a' maps to slot 1 and 'z' to slot 26.
                                int slot = first - 97 + 1;
                                if (!seen[slot]) {
                                    int position = offset + cursor.getPosition();
                                    letterIndex[slot] = position;
                                    seen[slot] = true;
                                    // Walks back over earlier letters not seen yet and points them
                                    // at this row, so tapping an empty letter jumps to the next
                                    // letter that has contacts.
                                    int back = 1;
                                    while (slot - back >= 0 && !seen[slot - back]) {
                                        letterIndex[slot - back] = position;
                                        back++;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (token == 3) {
                nonAlphaAdapter.setCursor(cursor);
                if (!nonAlphaLoaded) {
                    selectPreset(cursor);
                    nonAlphaLoaded = true;
                }
            }
        }

        /**
         * Both queries in onCreate pass a null order, so they share this ordering by header letter
         * and then pinyin name. That order is what the letter index assumes.
         */
        @Override
        public final void startQuery(int token, Object cookie, Uri uri,
                String projection[], String selection, String selectionArgs[], String orderBy) {
            super.startQuery(token, cookie, uri, projection, selection,
                    selectionArgs,
                    orderBy != null ? orderBy
                            : "header_letter asc, pinyin_name ASC");
        }
    }

    /**
     * Loads every tag group and its members off the main thread. Members that are already
     * recipients, and the user's own number, are left out.
     */
    private final class GroupLoadTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... params) {
            ArrayList<TagGroup> groups = MiniPageContactHelper.getAllGroups();
            if (groups == null || groups.size() == 0) {
                return Boolean.valueOf(false);
            }
            int count = groups.size();
            // members is parallel to groups: entry n holds the members of group n.
            ArrayList<ArrayList<TagEntry>> members = new ArrayList<ArrayList<TagEntry>>();
            if (count > 0) {
                ArrayList<String> excluded = new ArrayList<String>();
                if (recipientNumbers != null) {
                    int length = recipientNumbers.length;
                    for (int n = 0; n < length; n++)
                        excluded.add(recipientNumbers[n]);

                }
                // The own number is added only when it is non-empty and not already in the list,
                // so it never appears twice.
                String ownNumber = AccountUtils.getSelfPhoneNumber();
                if (!TextUtils.isEmpty(ownNumber) && !excluded.contains(ownNumber))
                    excluded.add(ownNumber);
                for (int n = 0; n < count; n++)
                    members.add(MiniPageContactHelper.getGroupMembers(groups.get(n), excluded));

            }
            // The adapter may be null when groups are not displayed. The adapter is updated and
            // notified only in onPostExecute, on the main thread.
            loadedGroups = groups;
            loadedMembers = members;
            return Boolean.valueOf(true);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A false result means no groups were found, and the adapter keeps whatever it showed
            // before.
            if (((Boolean) result).booleanValue()
                    && groupAdapter != null) {
                groupAdapter.setGroups(loadedGroups, loadedMembers);
                groupAdapter.notifyDataSetChanged();
            }
        }

        private ArrayList<TagGroup> loadedGroups;

        private ArrayList<ArrayList<TagEntry>> loadedMembers;

        private GroupLoadTask() {
        }

        /**
         * The byte argument is ignored. The constructor only delegates to the private one.
         */
        GroupLoadTask(byte unused) {
            this();
        }
    }

    /**
     * Loads recent contacts for the recent tab off the main thread and passes the list to
     * recentAdapter.
     */
    private final class RecentLoadTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... params) {
            return loadRecentContacts();
        }

        private ArrayList<RecentContact> loadRecentContacts() {
            ArrayList<RecentContact> contacts;
            try {
                contacts = RecentContact.loadRecent(
                        ContactSelectActivity.this, recipientNumbers);
            } catch (Exception exception) {
                exception.printStackTrace();
                contacts = null;
            }
            return contacts;
        }

        @Override
        protected final void onPostExecute(Object result) {
            ArrayList contacts = (ArrayList) result;
            if (recentAdapter != null)
                recentAdapter.setContacts(contacts);
        }

        private RecentLoadTask() {
        }

        RecentLoadTask(byte unused) {
            this();
        }
    }

    private ContactPhotoLoader portraitLoader;

    private ContactSelectPresenter presenter;

    private String title;

    private Button backButton;

    /**
     * True when only one contact may be picked. The bottom bar is then hidden and the adapters are
     * built in single-choice mode.
     */
    boolean singleChoice;

    private View saveButton;

    /**
     * Numbers to pre-select once the contact cursors arrive. Set only for multi-choice calls with
     * filtering turned off.
     */
    private String presetNumbers[];

    /**
     * Numbers excluded from every query and from the group and recent lists. Used whenever
     * filtering is on or the call is single-choice.
     */
    private String recipientNumbers[];

    /**
     * Quick-scroll positions filled by onQueryComplete. The same array is given to ProgressOverlay
     * in onCreate.
     */
    private int letterIndex[];

    private boolean displayRecent;

    private RadioButton allContactButton;

    RadioGroup switchGroup;

    private TextView okText;

    private TextView countText;

    private SelectedContactView selectedView;

    ImageView quickSearchBar;

    private ContactQueryHandler queryHandler;

    private CompositeAdapter listAdapter;

    ContactListAdapter alphaAdapter;

    ContactListAdapter nonAlphaAdapter;

    RecentContactsAdapter recentAdapter;

    private ContactListAdapter searchAdapter;

    private GroupContactsAdapter groupAdapter;

    private GroupLoadTask groupLoadTask;

    private RecentLoadTask recentLoadTask;

    private RecipientList selectedRecipients;

    private BroadcastReceiver networkReceiver;

    private boolean filterEnabled;

    private boolean mucEnabled;

    private boolean displayGroup;

    private String selectTag;

    /**
     * Upper limit on selected recipients. 0 means no limit, both in canAddMore and in the counter
     * text.
     */
    private int maxCount;

    /**
     * Number of header views added to contactList. List positions are offset by it when scrolling
     * to rows or letters.
     */
    int headerCount;

    ExpandableListView groupList;

    ListView recentList;

    EditText searchInput;

    ListView contactList;

    View bottomLayout;

    /**
     * 0 while the search box is empty and 1 while it holds text. onSearchEnded restores the tabs
     * and the scroll bar only in mode 0.
     */
    int searchMode;

    SearchController searchController;

    private ServiceProxy networkService;

    private boolean alphaLoaded;

    private boolean nonAlphaLoaded;

    /**
     * Set first thing in onDestroy so late query results are closed instead of bound.
     */
    private boolean destroyed;

    /**
     * The selection is built once and reused. It depends on mucEnabled and recipientNumbers, which
     * must therefore be set before the first call.
     */
    private String cachedSelection;

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public final void afterTextChanged(Editable editable) {
            // An empty box switches back to the two contact adapters. The scroll bar and tabs
            // reappear here only if the keyboard is already hidden; otherwise onSearchEnded shows
            // them.
            if (editable.length() == 0) {
                if (searchMode != 0) {
                    searchMode = 0;
                    if (searchController.isKeyboardHidden()) {
                        quickSearchBar.setVisibility(View.VISIBLE);
                        if (switchGroup != null)
                            switchGroup.setVisibility(View.VISIBLE);
                    }
                }
                searchCancel.setVisibility(View.GONE);
                listAdapter.showAdapter(nonAlphaAdapter);
                listAdapter.showAdapter(alphaAdapter);
                listAdapter.hideAdapter(searchAdapter);
            } else {
                searchMode = 1;
                searchCancel.setVisibility(View.VISIBLE);
                // The adapters are swapped only on the first typed character. Later keystrokes
                // just refilter the search adapter.
                if (listAdapter.isAdapterHidden(searchAdapter)) {
                    listAdapter.hideAdapter(nonAlphaAdapter);
                    listAdapter.hideAdapter(alphaAdapter);
                    listAdapter.showAdapter(searchAdapter);
                }
                searchAdapter.filter(editable.toString());
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence charsequence, int start,
                int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charsequence, int start,
                int before, int count) {
        }

    };

    private ImageView searchCancel;

    public final ServiceProxy getNetwork() {
        return networkService;
    }

    /**
     * Allocates all 28 letter slots up front so the overlay and the query handler can share one
     * array.
     */
    public ContactSelectActivity() {
        letterIndex = new int[28];
        searchMode = 0;
        networkService = null;
        alphaLoaded = false;
        nonAlphaLoaded = false;
        cachedSelection = null;
        headerCount = 0;
    }

    private String buildSelection() {
        if (cachedSelection != null)
            return cachedSelection;
        String s;
        // Always excludes the phone number 'krobot_001'. With MUC enabled, rows whose contact_id
        // equals the fixed negative value are also admitted.
        if (mucEnabled)
            s = "(contact_id > 0 or contact_id = -10000000000000) and phone_number!='krobot_001'";
        else
            s = "contact_id >0 and phone_number!='krobot_001'";
        // Numbers passed by the caller as recipients are kept out of the results through a "not
        // in" clause. No clause is added when the list is empty.
        String excluded = PhoneUtils.buildAddressList(recipientNumbers);
        if (excluded != null && excluded.length() > 0)
            s = new StringBuilder(String.valueOf(s)).append(" and phone_number not in (")
                    .append(excluded).append(")").toString();
        cachedSelection = s;
        return s;
    }

    /**
     * Called again by the receiver when the network comes up or goes away, so getNetwork returns
     * the current proxy.
     */
    final void bindNetwork() {
        networkService = ((AppContext) getApplicationContext()).getNetworkApi();
    }

    /**
     * Marks rows whose number, at column 3, equals a preset number either raw or after
     * normalization. The list scrolls to the first match only.
     */
    public final void selectPreset(Cursor cursor) {
        if (presetNumbers == null || presetNumbers.length <= 0
                || cursor == null)
            return;
        ArrayList arraylist = new ArrayList();
        String numbers[] = presetNumbers;
        for (String number : numbers) {
            arraylist.add(number);
        }

        cursor.moveToPosition(-1);
        boolean found = false;
        while (cursor.moveToNext()) {
            String s = cursor.getString(3);
            int size = arraylist.size();
            for (int index = 0; index < size; index++) {
                String preset = (String) arraylist.get(index);
                // A matched preset is removed below, so each preset number selects at most one
                // row.
                if (!s.equals(preset) && !s.equals(PhoneNumberUtils2.normalize(preset)))
                    continue;
                if (!found) {
                    int offset = headerCount;
                    // Non-alpha rows follow the alpha rows in the composite list. For example,
                    // with one header and 40 alpha rows, a match at non-alpha position 2 scrolls
                    // to position 43.
                    if (cursor == nonAlphaAdapter.getCursor())
                        offset += alphaAdapter.getCount();
                    contactList.setSelection(offset + cursor.getPosition());
                    found = true;
                }
                // Adds the name at column 2, the number and the contact id at column 1.
                selectedRecipients.addRecipient(cursor.getString(2), s, cursor.getLong(1));
                arraylist.remove(index);
                break;
            }

            // Stops scanning as soon as every preset number has been matched.
            if (arraylist.isEmpty())
                break;
        }

        if (found)
            refreshSelection();
    }

    /**
     * Refuses when the current size plus count would exceed maxCount. For example, with a limit of
     * 9 and 7 selected, adding 2 is allowed (7 > 7 is false), but with 8 selected it is refused
     * with a toast.
     */
    public final boolean canAddMore(int count) {
        if (maxCount > 0
                && selectedRecipients.size() > maxCount - count) {
            Toast.makeText(this, R.string.muc_select_contact_fulled, Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    public final void selectContact(String name, String number, long contactId) {
        // The presenter adds or removes the contact, finishes at once in single-choice mode
        // (sharing, forwarding or returning the choice) and refreshes through onRefresh.
        presenter.toggleContact(name, number, contactId, null);
    }

    /**
     * Redraws everything that shows the selection: Save is enabled only for a non-empty list, the
     * counter updates, every adapter redraws its check marks, and the chip view gets the list
     * again.
     */
    public final void refreshSelection() {
        int size = selectedRecipients.size();
        if (size == 0)
            setSaveEnabled(false);
        else
            setSaveEnabled(true);
        updateCountText(size);
        listAdapter.notifyDataSetChanged();
        if (recentAdapter != null)
            recentAdapter.notifyDataSetChanged();
        if (groupAdapter != null)
            groupAdapter.notifyDataSetChanged();
        selectedView.setRecipients(selectedRecipients);
    }

    private void updateCountText(int count) {
        // Shows "(3/9)" when a limit is set and "(3)" otherwise.
        if (maxCount > 0)
            countText.setText((new StringBuilder()).append("(").append(count)
                    .append("/").append(maxCount).append(")")
                    .toString());
        else
            countText.setText((new StringBuilder()).append("(").append(count)
                    .append(")").toString());
    }

    public final RecipientList getSelectedRecipients() {
        return selectedRecipients;
    }

    /**
     * An empty or null selection does nothing and the activity stays open.
     */
    private void returnResult() {
        RecipientList recipientlist = selectedRecipients;
        if (recipientlist == null || recipientlist.size() == 0) {
            return;
        } else {
            Bundle bundle = new Bundle();
            bundle.putStringArray("recipients_numbers",
                    recipientlist.getNumbers());
            bundle.putStringArray("recipients_names", recipientlist.getNames());
            bundle.putParcelableArrayList("recipients",
                    recipientlist);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // -1 is Activity.RESULT_OK. The caller receives the numbers, the names and the
            // parcelable RecipientList.
            setResult(-1, intent);
            finish();
            return;
        }
    }

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The keyboard starts hidden and the layout resizes around it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_contact_select);
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            singleChoice = intent.getBooleanExtra("is_single", false);
            filterEnabled = intent.getBooleanExtra("is_fitler", true);
            mucEnabled = intent.getBooleanExtra("has_muc", false);
            displayRecent = intent.getBooleanExtra("is_display_recent", true);
            displayGroup = intent.getBooleanExtra("is_display_group", false);
            String numbers[];
            // The recipient numbers become either a preset selection or an exclusion list,
            // depending on the filter and single-choice flags. Filtering defaults to on, so by
            // default they are excluded.
            if ((numbers = intent.getStringArrayExtra("recipients_numbers")) != null)
                if (!filterEnabled && !singleChoice)
                    presetNumbers = numbers;
                else
                    recipientNumbers = numbers;
            maxCount = intent.getIntExtra("max_count", 0);
            selectTag = intent.getStringExtra("select_tag");
        }
        portraitLoader = new ContactPhotoLoader(this, R.drawable.default_portrait);
        presenter = new ContactSelectPresenter(this, this);
        // The activity shares the presenter's list rather than keeping its own, so changes made by
        // the presenter show up in refreshSelection.
        selectedRecipients = presenter.getSelection();
        ((LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.activity_root))
                .setListener(this);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        if (title != null && title.length() > 0)
            ((TextView) findViewById(R.id.title_tv)).setText(title);
        contactList = (ListView) findViewById(R.id.contactLv);
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setOnItemClickListener(this);
        // Adapters are added in this order: alpha, non-alpha, then search. selectPreset's position
        // offsets rely on alpha rows coming first.
        alphaAdapter = new ContactListAdapter(this, 2, singleChoice);
        nonAlphaAdapter = new ContactListAdapter(this, 3,
                singleChoice);
        listAdapter = new CompositeAdapter();
        listAdapter.addAdapter(alphaAdapter);
        listAdapter.addAdapter(nonAlphaAdapter);
        searchAdapter = new ContactListAdapter(this, buildSelection(),
                singleChoice);
        listAdapter.addAdapter(searchAdapter);
        // The search adapter stays hidden until the search box gets text.
        listAdapter.hideAdapter(searchAdapter);
        ListView listview = contactList;
        View view = getLayoutInflater().inflate(
                R.layout.contact_search_bar, contactList, false);
        listview.addHeaderView(view, null, true);
        // Counted right after adding the search-bar header, so every later position calculation
        // includes it.
        headerCount++;
        searchCancel = (ImageView) view.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this);
        searchInput = (EditText) view.findViewById(R.id.search_input_box);
        searchInput.setFilters(new InputFilter[] { new SingleLineFilter() });
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public final boolean onTouch(View touchedView,
                    MotionEvent motionevent) {
                // Returning false lets the EditText still handle the touch itself.
                if (motionevent.getAction() == MotionEvent.ACTION_UP)
                    searchController.onInputTouched();
                return false;
            }

        });
        listview.setAdapter(listAdapter);
        // Posted so it runs after layout. It scrolls the search-bar header just out of view at
        // start.
        listview.post(new Runnable() {
            @Override
            public final void run() {
                // Scrolls so the first row after the header sits at the top.
                contactList.setSelectionFromTop(headerCount, 0);
            }
        });
        // The tab bar exists only if the recent or group tab is wanted. Each list and adapter is
        // created only for its own tab, which is why they are null-checked elsewhere.
        if (displayRecent || displayGroup) {
            switchGroup = (RadioGroup) findViewById(R.id.contactSwitchRadioGroup);
            allContactButton = (RadioButton) findViewById(R.id.allContactRadioButton);
            RadioButton recentButton = (RadioButton) findViewById(R.id.recentContactRadioButton);
            RadioButton groupButton = (RadioButton) findViewById(R.id.groupContactRadioButton);
            switchGroup
                    .setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public final void onCheckedChanged(
                                RadioGroup radiogroup, int checkedId) {
                            switch (checkedId) {
                            case R.id.allContactRadioButton:
                                if (groupList != null)
                                    groupList.setVisibility(View.GONE);
                                if (recentList != null)
                                    recentList.setVisibility(View.GONE);
                                contactList
                                        .setVisibility(View.VISIBLE);
                                quickSearchBar.setVisibility(View.VISIBLE);
                                return;

                            case R.id.groupContactRadioButton:
                                // Switching away from all contacts closes the keyboard and hides
                                // the letter bar, which applies only to the contact list.
                                searchController.hideKeyboard();
                                contactList
                                        .setVisibility(View.GONE);
                                if (groupList != null)
                                    groupList
                                            .setVisibility(View.VISIBLE);
                                if (recentList != null)
                                    recentList.setVisibility(View.GONE);
                                quickSearchBar.setVisibility(View.GONE);
                                return;

                            case R.id.recentContactRadioButton:
                                searchController.hideKeyboard();
                                contactList
                                        .setVisibility(View.GONE);
                                if (groupList != null)
                                    groupList.setVisibility(View.GONE);
                                if (recentList != null)
                                    recentList
                                            .setVisibility(View.VISIBLE);
                                quickSearchBar.setVisibility(View.GONE);
                                return;
                            }
                        }

                    });
            // With only the recent tab, the group button is hidden and the recent button takes the
            // right-end background.
            if (displayRecent && !displayGroup) {
                groupButton.setVisibility(View.GONE);
                recentButton
                        .setBackgroundResource(R.drawable.bg_radio_right);
            } else if (!displayRecent && displayGroup) {
                recentButton.setVisibility(View.GONE);
            }
            if (displayRecent) {
                ListView recentListView = (ListView) findViewById(R.id.recentContactLv);
                recentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                recentListView.setOnScrollListener(this);
                recentList = recentListView;
                recentAdapter = new RecentContactsAdapter(this, singleChoice);
                recentListView.setAdapter(recentAdapter);
                recentListView.setOnItemClickListener(recentAdapter);
            }
            if (displayGroup) {
                ExpandableListView expandablelistview = (ExpandableListView) findViewById(R.id.contactGroupLv);
                expandablelistview.setOnScrollListener(this);
                groupList = expandablelistview;
                groupAdapter = new GroupContactsAdapter(this, singleChoice);
                expandablelistview.setAdapter(groupAdapter);
                expandablelistview
                        .setOnChildClickListener(groupAdapter);
            }
        } else {
            findViewById(R.id.contactSwitchRadioGroup).setVisibility(View.GONE);
        }
        saveButton = findViewById(R.id.saveBtn);
        okText = (TextView) findViewById(R.id.okTv);
        countText = (TextView) findViewById(R.id.countTv);
        saveButton.setOnClickListener(this);
        setSaveEnabled(false);
        selectedView = (SelectedContactView) findViewById(R.id.selectedView);
        selectedView.setAvatarLoader(portraitLoader);
        selectedView.setOnContactClickListener(this);
        updateCountText(0);
        bottomLayout = findViewById(R.id.bottomLayout);
        if (singleChoice)
            bottomLayout.setVisibility(View.GONE);
        // Save hands the selection to the presenter, which sends, forwards, invites or returns it.
        presenter.bindResultView((ContactSelectResultView) bottomLayout);
        
        T9Keyboard t9Keyboard  = (T9Keyboard) findViewById(R.id.t9_keyboard);
        searchController = new SearchController(this, searchInput, t9Keyboard);
        // While searching, the scroll listener is attached to the contact list so that scrolling
        // closes the keyboard. It is detached again in onSearchEnded.
        searchController.setSearchStateListener(new SearchController.SearchStateListener() {

            @Override
            public final void onSearchStarted() {
                if (!singleChoice)
                    bottomLayout.setVisibility(View.GONE);
                quickSearchBar.setVisibility(View.GONE);
                if (switchGroup != null)
                    switchGroup.setVisibility(View.GONE);
                contactList.setOnScrollListener(ContactSelectActivity.this);
                // The 100 ms delay lets the layout settle before the search box row is scrolled to
                // the top.
                contactList.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        contactList.setSelection(0);
                    }
                }, 100L);
            }

            @Override
            public final void onSearchEnded() {
                if (!singleChoice)
                    bottomLayout.setVisibility(View.VISIBLE);
                if (searchMode == 0) {
                    if (switchGroup != null)
                        switchGroup.setVisibility(View.VISIBLE);
                    quickSearchBar.setVisibility(View.VISIBLE);
                }
                searchInput.clearFocus();
                contactList.setOnScrollListener(null);
            }

        });
        // Assigned after the listeners above. Those listeners read quickSearchBar only when they
        // fire, by which time it is set.
        quickSearchBar = (ImageView) findViewById(R.id.quick_search_bar);
        quickSearchBar.setImageResource(R.drawable.quick_search_bar2);
        ImageView imageview = (ImageView) findViewById(R.id.quick_search_thumb);
        imageview.setImageResource(R.drawable.quick_search_thumb2);
        // The overlay receives the letterIndex array that onQueryComplete fills in later.
        new ProgressOverlay(this, contactList, letterIndex,
                quickSearchBar);
        // The tab is checked only now, because its change listener uses quickSearchBar and
        // searchController, which both exist only from this point.
        if (switchGroup != null && selectTag != null
                && selectTag.equals("recent_contact_tag"))
            switchGroup.check(R.id.recentContactRadioButton);
        bindNetwork();
        networkReceiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.quararex.youni.ACTION_XNETWORK_CONNECTED".equals(action)) {
                	bindNetwork();
                	alphaAdapter.notifyDataSetChanged();
                	nonAlphaAdapter.notifyDataSetChanged();
                	if (recentAdapter != null)
                		recentAdapter.notifyDataSetChanged();
                } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                    // "connectivity" is Context.CONNECTIVITY_SERVICE. The proxy is rebound and the
                    // lists redrawn only when there is no usable network.
                    NetworkInfo networkinfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
                    if (networkinfo == null || !networkinfo.isAvailable()) {
                    	bindNetwork();
                    	alphaAdapter.notifyDataSetChanged();
                    	nonAlphaAdapter.notifyDataSetChanged();
                    	if (recentAdapter != null)
                    		recentAdapter.notifyDataSetChanged();
                    }
                } else if ("com.quararex.youni.ACTION_STATUS_LOADED".equals(action)) {
                	alphaAdapter.notifyDataSetChanged();
                	nonAlphaAdapter.notifyDataSetChanged();
                	if (recentAdapter != null)
                		recentAdapter.notifyDataSetChanged();
                }
            }

        };
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
        intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentfilter.addAction("com.quararex.youni.ACTION_STATUS_LOADED");
        // Unregistered in onDestroy. The receiver calls the adapters, so it must not outlive the
        // activity.
        registerReceiver(networkReceiver, intentfilter);
        // The comparisons against 'a' and '{' split rows by the first pinyin character: '{'
        // follows 'z' in ASCII, so the first query gets a to z and the second gets everything
        // else.
        if (queryHandler == null)
            queryHandler = new ContactQueryHandler(getContentResolver());
        ContactQueryHandler alphaHandler = queryHandler;
        Uri alphaUri = YouniContracts.ContactsTable.contactsUri;
        String alphaProjection[] = ContactsActivity.ContactColumns.PROJECTION;
        String alphaSelection = buildSelection();
        alphaHandler.startQuery(2, null, alphaUri, alphaProjection, (new StringBuilder(
                String.valueOf(alphaSelection)))
                .append(" AND (pinyin_name>='a' AND pinyin_name<'{')").toString(), null,
                null);
        ContactQueryHandler nonAlphaHandler = queryHandler;
        Uri nonAlphaUri = YouniContracts.ContactsTable.contactsUri;
        String nonAlphaProjection[] = ContactsActivity.ContactColumns.PROJECTION;
        String nonAlphaSelection = buildSelection();
        nonAlphaHandler.startQuery(3, null, nonAlphaUri, nonAlphaProjection, (new StringBuilder(
                String.valueOf(nonAlphaSelection)))
                .append(" AND (pinyin_name<'a' OR pinyin_name>='{')").toString(),
                null, null);
        // The group and recent lists load in parallel with the cursor queries. Their execute
        // arguments are ignored.
        if (displayGroup) {
            groupLoadTask = new GroupLoadTask((byte) 0);
            groupLoadTask.execute(new String[0]);
        }
        if (displayRecent) {
            recentLoadTask = new RecentLoadTask((byte) 0);
            recentLoadTask.execute(new String[0]);
        }
        
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (portraitLoader != null)
            portraitLoader.pause();
        if (searchController != null)
            searchController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (portraitLoader != null)
            portraitLoader.resume();
        if (searchController != null)
            searchController.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before anything is closed, so a query that finishes afterwards closes its own cursor
        // in onQueryComplete.
        destroyed = true;
        if (portraitLoader != null)
            portraitLoader.stop();
        if (groupLoadTask != null)
            groupLoadTask.cancel(true);
        if (recentLoadTask != null)
            recentLoadTask.cancel(true);
        // The adapters' cursors are closed here because nothing else releases them.
        if (alphaAdapter != null) {
            Cursor cursor = alphaAdapter.getCursor();
            if (cursor != null)
                cursor.close();
        }
        if (nonAlphaAdapter != null) {
            Cursor nonAlphaCursor = nonAlphaAdapter.getCursor();
            if (nonAlphaCursor != null)
                nonAlphaCursor.close();
        }
        if (searchAdapter != null)
            searchAdapter.release();
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
        ActivityTracker.onActivityDestroyed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.saveBtn:
            returnResult();
            break;
        // Clearing the text runs searchWatcher's empty branch, which restores the normal lists.
        // Focus is dropped only if the keyboard is already closed.
        case R.id.search_cancel:
            searchInput.setText("");
            if (searchController.isKeyboardHidden())
                searchInput.clearFocus();
            break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // ListView wraps the composite adapter to count the header, so position maps straight to
        // the row cursor. Column 2 is the name, 3 the number and 1 the contact id.
        Cursor cursor = (Cursor) ((Adapter) adapterview.getAdapter())
                .getItem(position);
        String name = cursor.getString(2);
        String number = cursor.getString(3);
        long contactId = cursor.getLong(1);
        selectContact(name, number, contactId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared each time so the search controller builds it fresh for the current
        // state.
        menu.clear();
        return searchController.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        return searchController.onOptionsItemSelected(menuitem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // The search controller gets the first chance to consume the back key, for
        // example to close the search.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchController.handleBackKey())
            return true;
        else
            return super.onKeyDown(keyCode, keyevent);
    }

    @Override
    public final void onVisibilityChanged(boolean shown) {
        searchController.onSoftKeyboardChanged(shown);
    }

    @Override
    public void onScroll(AbsListView abslistview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 1 and 2 are touch scrolling and fling. Any scroll closes the keyboard. Photo loading pauses
     * during a fling and resumes when the list is idle, which is 0.
     */
    @Override
    public void onScrollStateChanged(AbsListView abslistview, int scrollState) {
        if (scrollState == 1 || scrollState == 2)
            searchController.hideKeyboard();
        if (scrollState == 2) {
            if (portraitLoader != null)
                portraitLoader.pause();
        } else if (scrollState == 0 && portraitLoader != null)
            portraitLoader.resume();
    }

    @Override
    public void finish() {
        ViewUtils.onFinish(this);
        super.finish();
    }

    /**
     * Replaces the system search: it jumps to the all-contacts tab, when tabs exist, and opens the
     * app's own keyboard.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData, boolean globalSearch) {
    	if (allContactButton != null)
    		allContactButton.setChecked(true);
        searchController.showKeyboard();
    }

    /**
     * Called by the presenter after it changes the selection.
     */
    @Override
    public final void onRefresh() {
        refreshSelection();
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onScrollStart() {
    }

    @Override
    public final void onScrollEnd() {
    }

    /**
     * Tapping a chip in the selected view removes that recipient. The lists redraw only when
     * removeRecipient returns 0.
     */
    @Override
    public void onClick(View view, Recipients recipients) {
        if (selectedRecipients.removeRecipient(recipients.getDisplayName(),
                recipients.getNumber()) == 0)
            refreshSelection();
    }

}
