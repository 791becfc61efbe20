/*
 * Drives the new-chat recipient picker, which has a RecipientsEditor for typed tokens, a filtered
 * contact ListView and a pager of frequently contacted favorites. After each text change the
 * editor's current token sets the T9 controller's mode and either detaches the list adapter or
 * filters it by the token, and refreshPages then notifies the update listener and every favorite
 * page. Favorites load through two chained AsyncQueryHandler queries, one for names whose pinyin
 * starts with a–z and one for all other names. The two results are merged into one cursor and
 * split into pages of nine, with indicator dots when there is more than one page. Picks from the
 * list, from the favorites and from ContactSelectActivity results all go into the editor, and the
 * owner must call unregister and forward activity results, menus and focus changes.
 */
package com.quararex.youni.modules.newchat;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.favcontact.FavLayoutWithoutHead;
import com.quararex.youni.modules.favcontact.FavoriteContactsActivity;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.widget.T9Keyboard;

import java.util.ArrayList;

public class RecipientsView implements ViewPager.OnPageChangeListener, View.OnClickListener,
AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Appended to the base restriction, followed by the SQL-escaped own number, so that search
     * results leave out the user's own entry.
     */
    private static final String AND_CONTACT_SELF = " and phone_number!=";
    /**
     * Base selection for the search adapter: only rows with a positive contact_id, and never the
     * one fixed number compared here.
     */
    private static final String CONTACT_NUMBER_RESTRICTION = "contact_id >0 and phone_number!='krobot_001'";
    
    /**
     * Applied by ContactQueryHandler.startQuery whenever the caller passes a null orderBy, which
     * both favorite queries do.
     */
    private static final String ORDER_BY_CLAUSE = "header_letter asc, pinyin_name ASC";
    
    /**
     * Matched in handleActivityResult to recognise results coming back from ContactSelectActivity.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 200;
    /**
     * Token of the first favorite query, for pinyin names starting with a–z; its completion starts
     * the second query.
     */
    private static final int FAV_CONTACT_LOAD_BEFORE_SELF_ID = 9;
    /**
     * Token of the second favorite query; its cursor is merged after the first cursor, which
     * arrives as the cookie.
     */
    private static final int FAV_CONTACT_LOAD_AFTER_SELF_ID = 10;
    
    /**
     * Called at the start of every refreshPages, so after each text change and each change to the
     * recipients.
     */
    public interface UpdateListener {
        public void onUpdate();
    }

    private Activity activity;
    private View rootView;
    private ListView recipientList;
    private RecipientsSimpleAdapter adapter;
    private RecipientsEditor editor;
    private ImageView plusButton;
    private BroadcastReceiver favoriteReceiver;
    private ViewGroup favContainer;
    private ViewPager favPager;
    private ArrayList<FavLayoutWithoutHead> favPages;
    private ViewGroup indicatorContainer;
    private ArrayList<ImageView> indicatorDots;
    /**
     * Token most recently read from the editor; it is empty whenever the list adapter is detached.
     */
    private String searchText = "";

    private ContactPhotoLoader photoLoader;
    private T9InputController inputController;

    /**
     * Same object that the editor returns from getRecipients, cached once at construction;
     * openContactPicker reads its display names.
     */
    private RecipientList recipientsList;

    private ContactQueryHandler queryHandler;
    private Cursor contactCursor; // for fav contact pick
    /**
     * Passed to UserStatusUtils.setAvailable when a search query completes; it stays null until
     * setSessionInfo is called.
     */
    private ServiceProxy sessionInfo = null;

    private UpdateListener updateListener;

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            // Only the token under the caret drives mode and filtering, not the whole editor text.
            // A non-empty token switches the controller to mode 2, and an empty one switches it
            // back to mode 1.
            String keyword = editor.getCurrentToken();
            if (!TextUtils.isEmpty(keyword)) {
                inputController.activateMode2();
            } else {
                inputController.activateMode1();
            }
            searchText = keyword;
            // Detaching the adapter hides the list. updateInputMode reads the adapter's count, so
            // an empty token also lets the favorites show again.
            if (TextUtils.isEmpty(keyword)) {
                recipientList.setAdapter(null);
            } else {
                // The adapter is reattached only when it is missing, not on every keystroke; after
                // that, only the filter changes.
                if (recipientList.getAdapter() != adapter) {
                    recipientList.setAdapter(adapter);
                }
                adapter.applyFilter(keyword);
            }
            refreshPages();
        }
    };

    public RecipientsView(Activity activity, View root, ContactPhotoLoader photoLoader,
            T9Keyboard customKeyboard) {
        this.activity = activity;
        this.rootView = root;
        this.photoLoader = photoLoader;
        this.queryHandler = new ContactQueryHandler(activity.getContentResolver());

        inputController = new T9InputController(activity, customKeyboard);
        inputController.setModeListener(new T9InputController.ModeListener() {
            @Override
            public void onShow() {
                // While this is true, updateInputMode keeps the favorites hidden.
                pickerOpen = true;
            }

            @Override
            public void onHide() {
                pickerOpen = false;
            }
        });
        inputController.setSwitchListener(new T9InputController.SwitchListener() {
            @Override
            public void onSwitchToT9() {
                // Filters are switched off around the reconfiguration, and the saved caret
                // position is put back afterwards. TYPE_NULL keeps the system IME from editing, so
                // input comes from the custom T9 keyboard.
                editor.disableFilters();
                int cursorPosition = editor.getSelectionStart();
                editor.setInputType(InputType.TYPE_NULL);
                editor.setSingleLine(false);
                editor.setMaxLines(3);
                editor.setSelection(cursorPosition);
                editor.enableFilters();
            }

            @Override
            public void onSwitchToNormal() {
                editor.disableFilters();
                int cursorPosition = editor.getSelectionStart();
                // Normal mode goes back to a text keyboard with the URI variation and the same
                // three-line limit.
                editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editor.setSingleLine(false);
                editor.setMaxLines(3);
                editor.setSelection(cursorPosition);
                editor.enableFilters();
            }
        });
        inputController.setClearListener(new T9InputController.ClearListener() {
            @Override
            public void onClear() {
                editor.clearRecipients();
            }
        });

        recipientList = (ListView) root.findViewById(R.id.recipient_list);
        recipientList.setItemsCanFocus(false);
        // Multiple-choice mode lets the list keep a checked state for rows, while item clicks
        // still go to onItemClick.
        recipientList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        recipientList.setOnItemClickListener(this);
        recipientList.setOnScrollListener(this);
        String selfPhoneNumber = AccountUtils
                .getSelfPhoneNumber();
        // With no known own number the user's own entry is not excluded. Otherwise " and
        // phone_number!=" plus the quoted number is appended to the base restriction.
        adapter = new RecipientsSimpleAdapter(activity, TextUtils.isEmpty(selfPhoneNumber) ?
                CONTACT_NUMBER_RESTRICTION : (CONTACT_NUMBER_RESTRICTION
                + AND_CONTACT_SELF + DatabaseUtils.sqlEscapeString(selfPhoneNumber)), null, false);
        adapter.setRecipientsView(this);
        recipientList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch to the list's normal handling.
                return false;
            }
        });

        editor = (RecipientsEditor) root.findViewById(R.id.recipients_editor);
        inputController.setEditText(editor);
        
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setSingleLine(false);
        editor.setMaxLines(3);
        editor.setChangeListener(new RecipientsEditor.ChangeListener() {
            @Override
            public void onRecipientsChanged() {
                // A change to the recipients redraws the favorite pages and the search rows
                // against the new recipient set.
                refreshPages();
                adapter.notifyDataSetChanged();
            }
        });
        recipientsList = editor.getRecipients(); 
        editor.addTextChangedListener(searchTextWatcher);
        editor.setClickListener(new RecipientsEditor.ClickListener() {
            @Override
            public void onClick() {
                inputController.showT9Keyboard();
            }
        });
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus rebuilds the recipient spans for editing, and losing it calls
                // updateHeader(true).
                if (hasFocus) {
                    editor.rebuildSpans();
                } else {
                    editor.updateHeader(true);
                }
            }
        });
        this.plusButton = (ImageView) root.findViewById(R.id.plusIv);
        this.plusButton.setOnClickListener(this);

        this.favContainer = (ViewGroup) root.findViewById(R.id.fav_container);
        // Brought to the front so the favorites are drawn above the recipient list that shares its
        // parent.
        this.favContainer.bringToFront();
        this.favPager = (ViewPager) root.findViewById(R.id.fav_pager);
        this.favPages = new ArrayList<FavLayoutWithoutHead>();
        this.indicatorContainer = (ViewGroup) root.findViewById(R.id.indicator_container);
        this.indicatorDots = new ArrayList<ImageView>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quararex.youni.FAVORITE_UPDATED");
        // Reloads the favorites whenever the app broadcasts the update action. It is registered
        // here and removed only in unregister.
        this.favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.quararex.youni.FAVORITE_UPDATED".equals(intent.getAction())) {
                    reloadFavorites();
                }
            }
        };
        activity.registerReceiver(this.favoriteReceiver, intentFilter);
        // First load of the favorites; the container's visibility is decided when the second query
        // completes.
        reloadFavorites();
    }

    /**
     * AsyncQueryHandler runs each query on a worker thread and calls onQueryComplete on the thread
     * that created the handler.
     */
    private final class ContactQueryHandler extends AsyncQueryHandler {
        public ContactQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                // Every token other than the two favorite tokens is treated as a search result and
                // swapped into the search adapter.
                default:
                    UserStatusUtils.setAvailable(sessionInfo, false);
                    adapter.changeCursor(cursor);
                    break;
                case FAV_CONTACT_LOAD_BEFORE_SELF_ID:
                    // The first result travels as the cookie so that the second completion can
                    // merge it. This selection is the complement of the first: pinyin_name below
                    // 'a' or at or above '{', the character after 'z'.
                    queryHandler.startQuery(FAV_CONTACT_LOAD_AFTER_SELF_ID, cursor,
                            YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.projection,
                            "times_contacted > 0 AND contact_id > 0 AND (pinyin_name < 'a' OR pinyin_name >= '{')",
                            null, null);
                    break;
                case FAV_CONTACT_LOAD_AFTER_SELF_ID:
                    if (cookie != null && cookie instanceof Cursor) {
                        // The merged order puts names starting with a–z before all others. For
                        // example, 12 rows from the first query and 3 from the second give one
                        // 15-row cursor, shown as a page of 9 and a page of 6.
                        Cursor[] cursors = new Cursor[] { (Cursor) cookie, cursor };
                        cursor = new MergeCursor(cursors);
                    }
                    // An empty result closes its cursor and hides the container. The pages already
                    // built and contactCursor are left as they were.
                    if (cursor != null && cursor.getCount() > 0) {
                        fillFavPages(RecipientsView.this, cursor);
                        RecipientsView.this.favContainer.setVisibility(ViewGroup.VISIBLE);
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        RecipientsView.this.favContainer.setVisibility(ViewGroup.GONE);
                    }
                    break;
            }
        }

        @Override
        public final void startQuery(int token, Object cookie, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String orderBy) {
            // Both favorite queries pass null here, so they are sorted by header letter and then
            // by pinyin name.
            if (orderBy == null) {
                orderBy = ORDER_BY_CLAUSE;
            }
            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        }
    }

    /**
     * Pages are views built in advance. instantiateItem adds the stored view and returns that same
     * view as the key, so isViewFromObject compares identity. The adapter shares its page list
     * with RecipientsView, which is why fillFavPages sets a new adapter after rebuilding the list.
     */
    private static final class FavPagerAdapter extends PagerAdapter {
        private ArrayList<FavLayoutWithoutHead> pages;

        public FavPagerAdapter(ArrayList<FavLayoutWithoutHead> pages) {
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            return this.pages.size();
        }

        @Override
        public final boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            // Inserted at index 0 of the pager container.
            container.addView(v, 0);
            return v;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        String sb = "pager onPageSelected:" + position;
        DebugLog.log();
        // Selects the dot at the given position and deselects the dots on either side of it;
        // out-of-range positions are ignored.
        if (position >= 0 && position < indicatorDots.size()) {
            indicatorDots.get(position).setSelected(true);
            if (position - 1 >= 0) {
                indicatorDots.get(position - 1).setSelected(false);
            }
            if (position + 1 < indicatorDots.size()) {
                indicatorDots.get(position + 1).setSelected(false);
            }
        }
    }

    /**
     * Rebuilds all pages and dots from scratch. It is static and works through the given instance,
     * which must already hold its views.
     */
    private static void fillFavPages(RecipientsView instance, Cursor cursor) {
        instance.favPager.removeAllViews();
        instance.indicatorContainer.removeAllViews();
        instance.favPages.clear();
        instance.indicatorDots.clear();
        // The previous cursor is closed unless it is the same object. The new one stays open
        // because openFavoriteContacts reads it later.
        if (instance.contactCursor != null && instance.contactCursor != cursor) {
            instance.contactCursor.close();
        }
        instance.contactCursor = cursor;
        // Rewinds the cursor so that the loop below starts at its first row.
        cursor.moveToPosition(-1);
        // nine contacts per page
        int col = 0;
        MatrixCursor cur = new MatrixCursor(ContactsActivity.ContactColumns.projection);
        while (cursor.moveToNext()) {
            // copy the ten projection columns of the current row
            Object[] objects = new Object[ContactsActivity.ContactColumns.projection.length];
            objects[0] = cursor.getLong(0);
            objects[1] = cursor.getLong(1);
            objects[2] = cursor.getString(2);
            objects[3] = cursor.getString(3);
            objects[4] = cursor.getInt(4);
            objects[5] = cursor.getString(5);
            objects[6] = cursor.getInt(6);
            objects[7] = cursor.getInt(7);
            objects[8] = cursor.getString(8);
            objects[9] = cursor.getString(9);
            cur.addRow(objects);
            col++;
            // A page is closed off at 9 rows. For example, 20 rows give pages of 9, 9 and 2, and
            // only the full pages get updateHeaderState.
            if (col == 9) {
                FavLayoutWithoutHead fav = instance.createFavPage(cur);
                fav.updateHeaderState();
                instance.favPages.add(fav);
                cur = new MatrixCursor(ContactsActivity.ContactColumns.projection);
                col = 0;
            }
        }
        // The trailing page is always added, even with zero rows. With exactly 18 rows there are
        // three pages, and the last one is empty.
        FavLayoutWithoutHead fav = instance.createFavPage(cur);
        instance.favPages.add(fav);
        instance.favPager.setAdapter(new FavPagerAdapter(instance.favPages));
        instance.favPager.setOnPageChangeListener(instance);
        int favNum = instance.favPages.size();
        // Dots are added only for two or more pages, with the first dot selected to match the
        // pager's first page. The margins are 2 pixels, not dp.
        if (favNum > 1) {
            for (col = 0; col < favNum; col++) {
                ImageView imageview = new ImageView(instance.activity);
                imageview.setBackgroundResource(R.drawable.minipage_label_dot);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 2;
                lp.rightMargin = 2;
                instance.indicatorContainer.addView(imageview, lp);
                if (col == 0) {
                    imageview.setSelected(true);
                }
                instance.indicatorDots.add(imageview);
            }
        }
    }

    private FavLayoutWithoutHead createFavPage(Cursor cur) {
        FavLayoutWithoutHead fav = new FavLayoutWithoutHead(activity);
        fav.setItemClickListener(new FavLayoutWithoutHead.FavLayoutWithoutHeadItemListener() {
            @Override
            public void onFavoriteSelected(AdapterView<?> adapterView, int pos, int type) {
                // Type 2 opens the favorite contacts screen. Type 1 adds the tapped contact, using
                // column 2 as the name and column 3 as the number, the same as onItemClick.
                if (type == 2) {
                    openFavoriteContacts(RecipientsView.this);
                } else if (type == 1) {
                    Object item = ((Adapter) adapterView.getAdapter())
                            .getItem(pos);
                    Cursor cursor = ((item instanceof Cursor) ? (Cursor) item : null);
                    if (cursor != null) {
                        String contactName = cursor.getString(2);
                        String phoneNumber = cursor.getString(3);
                        RecipientsView.this.editor.updateRecipient(contactName, phoneNumber);
                    }
                }
            }
        });
        fav.getContactAdapter().changeCursor(cur);
        return fav;
    }

    /**
     * Starts the two-query chain. This first selection keeps contacted contacts whose pinyin_name
     * lies from 'a' up to, but not including, '{'.
     */
    public final void reloadFavorites() {
        queryHandler.startQuery(FAV_CONTACT_LOAD_BEFORE_SELF_ID, null,
                YouniContracts.ContactsTable.contactsUri,
                ContactsActivity.ContactColumns.projection,
                "times_contacted > 0 AND contact_id > 0 AND pinyin_name >= 'a' AND pinyin_name < '{'", null, null);
    }

    private static void openFavoriteContacts(RecipientsView rv) {
        // Without a favorites cursor an empty array is sent. Otherwise the array is sized to the
        // cursor's count and filled from column 3 in cursor order.
        String phoneArray[] = new String[0];
        Cursor contactCursor = rv.contactCursor;
        if (contactCursor != null) {
            int count = contactCursor.getCount();
            phoneArray = new String[count];
            contactCursor.moveToPosition(-1);
            for (int i = 0; i < count; i++) {
                if (contactCursor.moveToNext()) {
                    String s = contactCursor.getString(3);
                    phoneArray[i] = s;
                }
            }
        }
        Intent newIntent = new Intent(rv.activity, FavoriteContactsActivity.class);
        newIntent.putExtra("phone_array", phoneArray);
        rv.activity.startActivity(newIntent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A touch scroll or a fling resets the T9 input. Photo loading pauses during a fling and
        // resumes when the list goes idle, and a touch scroll leaves the loader as it is.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            inputController.resetInput();
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            photoLoader.pause();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            photoLoader.resume();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        inputController.resetInput();
        // The adapter's item at the position is read as a cursor row, with column 2 as the name
        // and column 3 as the number.
        Cursor cursor = (Cursor) adapter.getItem(pos);
        if (cursor != null) {
            String contactName = cursor.getString(2);
            String phoneNumber = cursor.getString(3);
            editor.updateRecipient(contactName, phoneNumber);
        }
    }

    public final void refreshList() {
        recipientList.invalidateViews();
    }

    public final String getSearchText() {
        return searchText;
    }

    public final RecipientList getRecipientsList() {
        return recipientsList;
    }

    public final void refreshPages() {
        if (updateListener != null) {
            updateListener.onUpdate();
        }
        // Every favorite page's adapter is notified, so its rows are redrawn against the current
        // recipients.
        int numArray = favPages.size();
        for (int i = 0; i < numArray; i++) {
            favPages.get(i).getContactAdapter().notifyDataSetChanged();
        }
    }

    private static final int FAV_UPDATE_TOKEN = 0;
    private boolean pickerOpen = false;
    private boolean favoritesVisible = true;
    private NewInputViewWithOneRow.InputMode inputMode = NewInputViewWithOneRow.InputMode.NORMAL_MODE;
    /**
     * Shows the favorites when the delayed message posted by updateInputMode arrives;
     * removeMessages in the same method cancels a pending show.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public final void handleMessage(Message m) {
            super.handleMessage(m);
            favContainer.setVisibility(ViewGroup.VISIBLE);
        }
    };

    /**
     * Must be paired with the registration in the constructor; calling it a second time makes
     * unregisterReceiver throw IllegalArgumentException.
     */
    public final void unregister() {
        adapter.release();
        activity.unregisterReceiver(favoriteReceiver);
    }

    public final void setSessionInfo(ServiceProxy proxy) {
        sessionInfo = proxy;
    }

    public final void addRecipients(String[] names, String[] numbers) {
        editor.updateRecipients(names, numbers);
    }

    public final void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public final void resumeInput() {
        inputController.showSoftKeyboard();
    }

    public final void suspendInput() {
        inputController.hideSoftKeyboard();
    }

    public final boolean isInputVisible() {
        return inputController.dismissT9IfVisible();
    }

    /**
     * Favorites are shown 200 ms later only when the mode is not emotions, the call is not from
     * the main tab, the list has no rows, the picker is closed and the first page has rows. If any
     * of the first four checks fails, the container is hidden and any pending show is cancelled.
     * If they all pass but there are no favorite rows, nothing changes.
     */
    public final void updateInputMode(boolean fromMainTab, NewInputViewWithOneRow.InputMode mode) {
            inputController.onFocusChanged(fromMainTab);
        Adapter adapter = recipientList.getAdapter();
        inputMode = mode;
        boolean hasFilter = (adapter != null && adapter.getCount() > 0);
        if (mode != NewInputViewWithOneRow.InputMode.EMOTIONS_MODE
                && !fromMainTab && !hasFilter
                && !pickerOpen) {
            favoritesVisible = true;
            if (favPages.size() > 0 &&
                    favPages.get(0).getContactAdapter().getCount() > 0) {
                refreshHandler.sendEmptyMessageDelayed(FAV_UPDATE_TOKEN, 200L);
                return;
            }
        } else {
            favoritesVisible = false;
            refreshHandler.removeMessages(FAV_UPDATE_TOKEN);
            favContainer.setVisibility(ViewGroup.GONE);
            return;
        }
    }

    public static void noop() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.plusIv) {
            openContactPicker();
        }
    }

    public final void openContactPicker() {
        Intent intent = new Intent(activity, ContactSelectActivity.class);
        Bundle intentExtras = new Bundle();
        // The current recipients' display names are sent under the "recipients_numbers" extra.
        intentExtras.putStringArray("recipients_numbers",
                recipientsList.getDisplayNames());
        intent.putExtras(intentExtras);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
    }

    /**
     * Returns true for its own request code whatever the outcome, and false for any other code.
     * Recipients are added only when both arrays are present, non-empty and of equal length. The
     * editor gets focus back whenever a result bundle arrives.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_CONTACTS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    String[] numbers = resultBundle
                            .getStringArray("recipients_numbers");
                    String[] names = resultBundle
                            .getStringArray("recipients_names");
                    if (numbers != null && names != null && numbers.length == names.length
                            && numbers.length > 0) {
                        addRecipients(numbers, names);
                    }
                    editor.requestFocus();
                }
            }
            return true;
        }
        return false;
    }
    
    public final void restoreInputFocus() {
        editor.requestFocus();
        // Mode 3 brings back the T9 keyboard and mode 1 the soft keyboard; any other mode only
        // gives the editor focus.
        if (inputController.mode == 3) {
            inputController.showT9Keyboard();
        } else if (inputController.mode == 1) {
            inputController.showSoftKeyboard();
        }
    }
    
    public final boolean handleMenu(Menu menu) {
        // Menu creation and item selection are both delegated to the T9 controller, whose return
        // value is passed back unchanged.
        return inputController.onCreateMenu(menu);
    }
    
    public final boolean handleMenuItem(MenuItem item) {
        return inputController.onMenuItemSelected(item);
    }
}
