/*
 * Shows the user's friend list, loaded first from the local friend table and then kept in step
 * with the server by repeated incremental syncs. It also lets the user open a friend's page,
 * delete a friend, or add and remove a friend from a blacklist. fetchUsers reads the database, and
 * onUsersLoaded starts LoadFriendsTask, which syncs on a background thread, fills in contact data,
 * sorts by pinyin and swaps the result into users. That task also rebuilds the letter index in
 * tabCounts that ProgressOverlay reads. Blacklist changes update serverSettings and the adapter at
 * once, upload the settings, and undo the local change if the upload fails; the static destroyed
 * flag and attachedActivity keep late callbacks from touching a gone fragment.
 */
package com.quararex.youni.wine.modules.userlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.jni.contacts.PinyinTool;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.adapter.WineFriendAdapter;
import com.quararex.youni.wine.activity.WineFriendManagerActivity;
import com.quararex.youni.wine.api.ErrorResponse;
import com.quararex.youni.wine.api.FriendListRequest;
import com.quararex.youni.wine.api.FriendSyncResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.friend.WineFriendManager;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.timeline.actions.DeleteRecordTask;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.wine.storage.SdidNameCache;
import com.quararex.youni.widget.ProgressOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 酒友列表fragment
 */

public class WineFriendBiDirFragment extends WineUserListBaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static HashMap<String, WineUser> friendCache = new HashMap<String, WineUser>();
    /**
     * Timestamp from the last successful sync; set to "0" when the local table is empty, and
     * reloaded from FriendListRequest after a failed sync.
     */
    private String syncToken;
    /**
     * Created and shown by LoadFriendsTask only while needsRefresh is set, and cancelled when that
     * task posts its result.
     */
    private LoadingDialog loadingDialog2;
    private boolean needsRefresh = false;
    /**
     * Static, so one flag is shared by every instance: set false in onActivityCreated and true in
     * onDestroy, and checked by the blacklist upload callbacks.
     */
    static boolean destroyed = false;
    /**
     * Confirmation dialog for blacklist changes; it holds the list fragment through a weak
     * reference, so the dialog does not keep that fragment reachable, and it falls back to the
     * default dialog when the fragment is gone.
     */
    public static class BlacklistDialogFragment extends DialogFragment {

        /**
         * 1 builds the add-to-blacklist dialog and 2 the remove dialog; any other value gives the
         * default dialog.
         */
        private int type;
        private ServerSettings.Blacker blacker;
        WeakReference<WineFriendBiDirFragment> fragmentRef;

        /**
         * No-argument form for the fragment manager to recreate the dialog; such an instance has
         * no fragment reference, so onCreateDialog returns the default dialog.
         */
        public BlacklistDialogFragment() {

        }

        public BlacklistDialogFragment(int type, WineFriendBiDirFragment fragment, ServerSettings.Blacker b) {
            this.type = 1;
            this.fragmentRef = new WeakReference<WineFriendBiDirFragment>(fragment);
            this.blacker = b;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (!(getActivity() instanceof WineFriendManagerActivity)) {
                return super.onCreateDialog(savedInstanceState);
            }

            final WineFriendManagerActivity activity = ((WineFriendManagerActivity) getActivity());
            final WineFriendBiDirFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            // The buttons below all act on the list fragment, so nothing specific is built once it
            // has been collected or its activity is finishing.
            if (fragment == null || fragment.getActivity().isFinishing()) {
                return super.onCreateDialog(savedInstanceState);
            }
            switch (type) {
            case 1:
                // 添加到黑名单
                return new WineAlertDialog.Builder(activity).setTitleResId(R.string.wine_speaker_dialog_title)
                        .setMessageResId(R.string.wine_add_to_black_list_tip).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancelling only redraws the list, since nothing has been changed
                            // yet.
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.refreshAdapter();
                            }
                        }).setPositiveButton(R.string.wine_add_to_black_list, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                blockFriend(fragment, blacker);
                            }
                        }).setCheckBox(getResources().getString(R.string.update_read_me_dialog_checkbox), new View.OnClickListener() {
                            // Toggles the "addToBlacklistDialog" preference between 0 and 1 and
                            // flips the box to match; addToBlacklist shows this dialog only while
                            // the value is 0, so a checked box makes later adds skip confirmation.
                            public void onClick(View v) {
                                if (((CheckedTextView) v).isChecked()) {
                                    PreferencesHelper.getUiPreferences(getActivity()).edit()
                                            .putInt("addToBlacklistDialog", 0).commit();
                                    ((CheckedTextView) v).setChecked(false);
                                } else {
                                    PreferencesHelper.getUiPreferences(getActivity()).edit()
                                            .putInt("addToBlacklistDialog", 1).commit();
                                    ((CheckedTextView) v).setChecked(true);
                                }
                            }
                        }).create();
            case 2:
                // 从黑名单移除
                return new WineAlertDialog.Builder(activity).setTitleResId(R.string.wine_speaker_dialog_title)
                        .setMessageResId(R.string.wine_remove_from_black_list_tip).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.refreshAdapter();
                            }
                        }).setPositiveButton(R.string.wine_remove_from_black_list, new DialogInterface.OnClickListener() {
                            // Removes the entry locally and redraws at once, then uploads the
                            // whole blacklist; the server answer arrives later through the
                            // callback.
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.removeFromBlacklistList(blacker);
                                fragment.adapter.notifyDataSetChanged();
                                SettingsSyncRequest req = new SettingsSyncRequest();
                                req.setBlackers(fragment.serverSettings.getBlackList());
                                ServerSettings.SaveSettingsCallback callback = new ServerSettings.SaveSettingsCallback(fragment.serverSettings.getSettings(), new ServerSettings.BooleanCallback() {

                                    @Override
                                    public void onResult(boolean b) {
                                        // Acts only while the fragment is alive; on failure it
                                        // shows a network toast and adds the entry back, and
                                        // success needs no further step.
                                        if (!destroyed && fragment.getActivity() != null)
                                            if (!b) {
                                                ArchiveHelper.showToast(AppContext.getInstance(), R.string.network_exception);
                                                fragment.addToBlacklistList(blacker);
                                                fragment.refreshAdapter();
                                                return;
                                            }

                                    }
                                });
                                ApiRequests.uploadUserConfig(req, callback, null, fragment.getActivity().getApplicationContext());
                            }
                        }).setCheckBox(getResources().getString(R.string.update_read_me_dialog_checkbox), new View.OnClickListener() {
                            // Same toggle as above, for the "removeFromBlacklistDialog"
                            // preference.
                            public void onClick(View v) {
                                if (((CheckedTextView) v).isChecked()) {
                                    PreferencesHelper.getUiPreferences(getActivity()).edit()
                                            .putInt("removeFromBlacklistDialog", 0).commit();
                                    ((CheckedTextView) v).setChecked(false);
                                } else {
                                    PreferencesHelper.getUiPreferences(getActivity()).edit()
                                            .putInt("removeFromBlacklistDialog", 1).commit();
                                    ((CheckedTextView) v).setChecked(true);
                                }
                            }

                        }).create();
            default:
                return super.onCreateDialog(savedInstanceState);
            }
        }
    }

    /**
     * Local copy of the user's settings, including the blacklist; reloaded on every resume and
     * saved after every blacklist change.
     */
    private ServerSettings serverSettings;

    {
        serverSettings = new ServerSettings();
    }

    public WineFriendBiDirFragment() {

    }

    /**
     * Builds a blacklist entry from the user's phone and sdid, then either asks for confirmation
     * or blocks at once, depending on the saved preference. Any NumberFormatException raised in
     * this block is printed and swallowed, and the user is left unblocked.
     */
    public final void addToBlacklist(final WineUser user) {

        try {
            final ServerSettings.Blacker b = new ServerSettings.Blacker(user.phone, user.sdid);
            if (PreferencesHelper.getUiPreferences(getActivity()).getInt("addToBlacklistDialog", 0) == 0) {

                final BlacklistDialogFragment fragment = new BlacklistDialogFragment(1, this, b);
                fragment.setCancelable(false);
                fragment.show(getActivity().getSupportFragmentManager(), "addToBlacklistDialog");
            } else {
                blockFriend(this, b);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Optimistic block: the entry is added to the local blacklist, saved and shown before the
     * upload, then rolled back if the server reports failure. The request carries the full current
     * blacklist rather than just the new entry.
     */
    private static void blockFriend(final WineFriendBiDirFragment fragment, final ServerSettings.Blacker b) {
        fragment.addToBlacklistList(b);
        fragment.adapter.notifyDataSetChanged();

        SettingsSyncRequest req = new SettingsSyncRequest();
        req.setBlackers(fragment.serverSettings.getBlackList());

        ServerSettings.SaveSettingsCallback callback = new ServerSettings.SaveSettingsCallback(fragment.serverSettings.getSettings(), new ServerSettings.BooleanCallback() {

            @Override
            public void onResult(boolean success) {
                // The upload completes later, so nothing is done once the fragment is destroyed or
                // detached.
                if (destroyed || fragment.getActivity() == null) {
                    return;
                }
                if (!success) {
                    ArchiveHelper.showToast(AppContext.getInstance(), R.string.network_exception);
                    fragment.removeFromBlacklistList(b);
                    fragment.refreshAdapter();
                    return;
                } else {
                    ArchiveHelper.showToast(fragment.getActivity(), R.string.wine_add_blacklist_success);
                    // Only after the server accepts the change is the friend marked as blacklisted
                    // through WineFriendManager.
                    WineFriendManager.blacklistFriend(AppContext.getInstance(), b.sdid);
                }
            }
        });
        ApiRequests.uploadUserConfig(req, callback, null, fragment.getActivity().getApplicationContext());

    }

    /**
     * Pull-to-refresh is off at both ends, so the list changes only through LoadFriendsTask and
     * the blacklist and delete paths. destroyed is reset here because, being static, it may still
     * be true from an earlier instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setTopRefreshEnabled(false);
        listView.setBottomRefreshEnabled(false);
        destroyed = false;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads the saved settings each time the fragment returns, so blacklist changes made
        // elsewhere reach the adapter.
        serverSettings.load();
        if (this.adapter != null) {
            ((WineFriendAdapter) this.adapter).setBlackers(serverSettings.getBlackList());
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; background code uses it as the content resolver
     * source and checks it for null before touching the view.
     */
    private Activity attachedActivity;

    /**
     * Returns null unless forceLoad is set. With forceLoad, friends come from the local table, get
     * contact info and are sorted by pinyin before the base class shows them.
     */
    @Override
    protected final ArrayList<WineUser> fetchUsers(boolean forceLoad) {
        ArrayList<WineUser> friends = null;
        if (forceLoad) {
            try {
                // If loadFromDatabase returns null, the size check throws, the empty catch
                // swallows it and friends stays null, which fillContactInfo and sortByPinyin both
                // pass through unchanged.
                friends = (ArrayList<WineUser>) loadFromDatabase();
                if (friends.size() == 0) {
                    needsRefresh = true;
                    // An empty table makes the next sync start from "0", and needsRefresh makes
                    // LoadFriendsTask show a loading dialog.
                    syncToken = "0";
                }
            } catch (Exception e) {

            }
            friends = fillContactInfo(getActivity(), friends);
            sortByPinyin(friends);
        }
        return friends;
    }

    /**
     * Runs one sync round on the calling thread and edits friends in place. It returns false only
     * when the server answered well and says more changes are pending; failures and finished syncs
     * both return true, so LoadFriendsTask stops repeating.
     */
    private static boolean syncFriends(final WineFriendBiDirFragment fragment, ArrayList<WineUser> friends) {
        boolean b = true;
        // With no local friends the saved timestamp is reset to "0" before the request is built.
        if (friends.size() == 0) {
            FriendSyncResponse.saveTimestamp("0");
        }

        FriendSyncResponse fsr = (FriendSyncResponse) RequestDispatcher.sendSync(new FriendListRequest(), (Context) fragment.getActivity());
        // 如果获取不成功进行提示

        if (fsr != null && fsr.getParseState() == 0 && fsr.getResultCode() == 0) {

            if (fsr.getResultCode() == 0) {
                fragment.syncToken = fsr.getTimestamp();

                // A cover response replaces everything: the list is cleared and every row whose
                // _id is not -1 is deleted from the friend table before the added users are
                // applied.
                if (fsr.isCover()) {
                    friends.clear();

                    if (fragment.attachedActivity != null) {
                        fragment.attachedActivity.getContentResolver().delete(WineFriendManager.WineUserColumns.CONTENT_URI, "_id!=-1",
                                null);
                    }
                }

                // For each removed user only the first friend with the same sdid is dropped; a
                // removed sdid that is not in the list is ignored.
                ArrayList<WineUser> removed = fsr.getRemovedUsers();
                int temp = -1;
                for (WineUser user : removed) {
                    temp = -1;
                    for (int i = 0; i < friends.size(); i++) {

                        if (friends.get(i).sdid.equals(user.sdid)) {
                            temp = i;
                            break;
                        }
                    }
                    if (temp != -1) {
                        friends.remove(temp);
                    }
                }
                // Added users are appended unsorted; enrichFriends sorts the list afterwards.
                ArrayList<WineUser> available = fsr.getAddedUsers();
                friends.addAll(available);

                // 保存结果
                boolean r = WineFriendManager.insertFriends(fragment.attachedActivity, available);
                // The timestamp is saved only if both inserting the added users and deleting the
                // removed ones succeed, so a failed write leaves the stored timestamp as it was.
                r = r && WineFriendManager.deleteFriends(fragment.attachedActivity, removed);
                if (r) {
                    FriendSyncResponse.saveTimestamp(fragment.syncToken);
                }
                // 全部加载完成,停止继续加载
                if (fsr.isFinished()) {
                    b = true;
                } else {
                    b = false;
                }
            } else {
                b = true;
            }
        } else {
            // Covers a null response, a parse failure or a nonzero result code; the token falls
            // back to the stored timestamp and the list is left untouched.
            b = true;
            // 提示网络异常
            fragment.syncToken = FriendListRequest.loadTimestamp();
            final Activity activity = fragment.getActivity();
            if (activity != null) {
                // This runs from doInBackground, so the toast is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
        return b;
    }

    /**
     * Queues every friend's sdid with NameLookup, then merges contact data and sorts. The sort
     * must come after fillContactInfo, which returns its users in HashMap order.
     */
    private static ArrayList<WineUser> enrichFriends(WineFriendBiDirFragment fragment, ArrayList<WineUser> friends) {
        if (friends != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0, size = friends.size(); i < size; i++) {
                list.add(friends.get(i).sdid);
            }
            NameLookup.enqueueSdids(list);
            friends = fillContactInfo(fragment.attachedActivity, friends);
            sortByPinyin(friends);

        }
        return friends;
    }

    /**
     * Sets each user's recommendTitle to the tab-joined pinyin of the cached name for the sdid, or
     * of the nickname when no cached name exists. updateSectionIndex later reads the first letter
     * of this title.
     */
    private static ArrayList<WineUser> sortByPinyin(ArrayList<WineUser> wus) {
        if (wus != null && wus.size() > 0) {
            for (WineUser wu : wus) {
                String name = SdidNameCache.getName(wu.sdid, "");
                if (!TextUtils.isEmpty(name)) {
                    wu.recommendTitle = TextUtils.join("\t", PinyinTool.getPinyinArray(name));
                } else {
                    wu.recommendTitle = TextUtils.join("\t", PinyinTool.getPinyinArray(wu.nickname));
                }
            }

            // Titles above "a" and below "{" (the character after 'z') sort before all others,
            // then plain string order applies. For example, "li\tsi" comes before "#abc", and "li"
            // comes before "wang".
            Collections.sort(wus, new Comparator<WineUser>() {

                @Override
                public int compare(WineUser g1, WineUser g2) {
                    if (g1.recommendTitle.compareTo("a") > 0 && g1.recommendTitle.compareTo("{") < 0) {

                        if (g2.recommendTitle.compareTo("a") > 0 && g2.recommendTitle.compareTo("{") < 0) {

                        } else {
                            return -1;
                        }
                    } else if (g2.recommendTitle.compareTo("a") > 0 && g2.recommendTitle.compareTo("{") < 0) {
                        return 1;
                    }
                    return g1.recommendTitle.compareTo(g2.recommendTitle);
                }
            });
        }
        return wus;
    }

    /**
     * Returns the input unchanged when it is null or empty. Otherwise it looks the users' sdids up
     * in the contacts table and sets blocked on each matched user. The returned list is always
     * rebuilt from a map keyed by sdid.
     */
    public static ArrayList<WineUser> fillContactInfo(Context ctx, ArrayList<WineUser> src) {

        if (src == null || src.size() <= 0) {
            return src;
        }
        HashMap<String, WineUser> wineUserMap = new HashMap<String, WineUser>();
        StringBuilder sdidString = new StringBuilder();
        WineUser tempUser = src.get(0);
        // Each sdid is quoted and escaped with sqlEscapeString before it joins the comma-separated
        // IN list.
        sdidString.append(DatabaseUtils.sqlEscapeString(String.valueOf(tempUser.sdid)));
        wineUserMap.put(tempUser.sdid, tempUser);
        for (int i = 1; i < src.size(); i++) {
            tempUser = src.get(i);
            wineUserMap.put(tempUser.sdid, tempUser);
            sdidString.append(',').append(DatabaseUtils.sqlEscapeString(String.valueOf(tempUser.sdid)));
        }
        String where = "contact_type=1";
        where += " AND contact_id > 0";
        where += " AND sdid IN (" + sdidString.toString() + ")";
        where += ") GROUP BY (sdid";
        String[] projection = new String[] { "sdid", "display_name" };
        // Rows whose pinyin_name starts with a letter come first, then order by pinyin_name, the
        // same letter-first rule as sortByPinyin.
        String order = "CASE WHEN pinyin_name>='a' AND pinyin_name<'{' THEN 1 ELSE 2 END";
        order += ", pinyin_name";
        ArrayList<WineUser> result = new ArrayList<WineUser>();

        Cursor cursor = null;
        try {
            // A null cursor returns an empty list. An exception is printed, and whatever result
            // holds at that point is returned.
            cursor = ctx.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, projection, where, null, order);
            if (cursor == null) {
                return result;
            }
            cursor.moveToPosition(-1);
            WineUser u;
            String name;
            while (cursor.moveToNext()) {
                String sdid = cursor.getString(0);
                name = cursor.getString(1);
                u = wineUserMap.get(sdid);
                u.blocked = true;
                wineUserMap.put(u.sdid, u);
                result.add(u);
            }
            // The cursor loop only marks matches. result is then cleared and refilled from the
            // map, so each distinct sdid in the input comes back exactly once, in HashMap order.
            result.clear();
            for (String key : wineUserMap.keySet()) {
                result.add(wineUserMap.get(key));
            }

        } catch (Exception iae) {
            iae.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected final UserListAdapter createAdapter() {
        // The casts to WineFriendAdapter in onResume and refreshBlacklist rely on this adapter
        // type.
        return new WineFriendAdapter();
    }

    @Override
    protected final View createHeaderView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.wine_friend_bi_dir_fragment_head_view, null);
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay exists only once onCreateView has run, hence the null check.
        if (overlay != null) {
            overlay.releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Adds the entry to the settings' blacklist, then saves it and updates the adapter.
     */
    private void addToBlacklistList(ServerSettings.Blacker b) {
        this.serverSettings.getBlackList().add(b);
        refreshBlacklist();
    }

    private void removeFromBlacklistList(ServerSettings.Blacker b) {
        this.serverSettings.getBlackList().remove(b);
        refreshBlacklist();
    }

    /**
     * Saves the settings before handing the list to the adapter, so the stored blacklist and the
     * shown one match.
     */
    private void refreshBlacklist() {
        this.serverSettings.save();
        if (this.adapter != null) {
            ((WineFriendAdapter) this.adapter).setBlackers(this.serverSettings.getBlackList());
        }

    }

    /**
     * After the base class shows the locally loaded friends, this updates the title count and
     * starts a background sync. That sync may replace the list and may start itself again.
     */
    @Override
    protected final void onUsersLoaded(ArrayList<WineUser> users) {
        adapter.notifyDataSetChanged();
        if (getActivity() instanceof WineFriendManagerActivity) {
            ((WineFriendManagerActivity) getActivity()).setFriendTitleCount(users.size());
        }

        new LoadFriendsTask().execute();

    }

    protected final void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attachedActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        quickSearchBar = (ImageView) v.findViewById(R.id.quick_search_bar);
        quickSearchBar.setVisibility(View.VISIBLE);
        overlay = new ProgressOverlay(getActivity(), listView, tabCounts, quickSearchBar);
        overlay.disableFirstLetter(false);

        return v;
    }

    // Records for each letter slot (0: others, 1-26: a-z, 27: end) the list position where it starts
    private static void updateSectionIndex(WineFriendBiDirFragment fragment, ArrayList<WineUser> list) {
        if (list != null && list.size() != 0) {
            boolean[] found = new boolean[28];
            int headerViewsCount = fragment.listView.getHeaderViewsCount();
            fragment.tabCounts[0] = 0;
            found[0] = true;
            // The end slot holds the total row count including headers, so it always follows the
            // last letter.
            fragment.tabCounts[27] = list.size() + headerViewsCount;
            for (WineUser user : list) {
                String title = user.recommendTitle;
                if (!TextUtils.isEmpty(title.trim())) {
                    int first = title.toLowerCase().charAt(0);
                    if (first < 'a') {
                        continue;
                    }
                    if (first <= 'z') {
                        int index = first - 'a' + 1;
                        if (!found[index]) {
                            int position = list.indexOf(user) + headerViewsCount;
                            fragment.tabCounts[index] = position;
                            found[index] = true;
                            // Empty slots before a newly found letter are backfilled with that
                            // letter's position. For example, with one header and "bai" first,
                            // slot 2 becomes 1, and slot 1 also becomes 1 because it is still
                            // unfound; the loop stops at slot 0, which is always marked found.
                            for (int i = 1; index - i >= 0 && !found[index - i]; i++) {
                                fragment.tabCounts[index - i] = position;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every row of the friend table and keeps only users whose friend flag is set. It
     * returns null when the query gives no cursor, and an empty list when no friend rows exist.
     */
    private List<WineUser> loadFromDatabase() {

        List<WineUser> result = null;

        result = new ArrayList<WineUser>();

        Cursor c = attachedActivity.getContentResolver().query(WineFriendManager.WineUserColumns.CONTENT_URI,
                WineFriendManager.WineUserColumns.USER_PROJECTION, null, null, null);
        if (c == null) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        try {
            WineUser wu = null;
            while (c.moveToNext()) {
                wu = new WineUser(c);
                if (wu.friend) {
                    result.add(wu);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows, so the header count is subtracted to index users.
        int realPosition = position - listView.getHeaderViewsCount();
        WineUser fromUser = users.get(realPosition);

        if (fromUser != null) {
            Intent intent = new Intent(AppContext.getInstance(), WineUserInfoPageActivity.class);
            if (fromUser.sdid != null) {
                // For the user's own account no sdid or name extras are sent.
                if (!fromUser.sdid.equals(AccountUtils.getNumAccount())) {
                    intent.putExtra("user_sdid", fromUser.sdid);
                    intent.putExtra("name", fromUser.nickname);
                }
            }

            // The activity is started from the application context rather than an Activity, which
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int realPosition = position - listView.getHeaderViewsCount();
        // Returning true consumes the long press, so no item click follows it.
        WineFriendOpsDialogFragment.newInstance(users.get(realPosition), this).show(getFragmentManager(),
                WineFriendOpsDialogFragment.class.getName());

        return true;
    }

    /**
     * The delete request runs in DeleteRecordTask; only a zero result code removes the friend
     * locally.
     */
    public final void deleteFriend(final String sdid, final String name, final Context context) {
        new DeleteFriendTask(sdid, name, context).execute();
    }

    private final class DeleteFriendTask extends DeleteRecordTask {

        public DeleteFriendTask(String sdid, String name, Context context) {
            super(sdid, name, context);
        }

        @Override
        protected final void onPostExecute(Object result) {
            ErrorResponse response = (ErrorResponse) result;
            // With no context nothing is shown; a nonzero result code or a null users list shows a
            // network toast instead of removing.
            if (context != null) {
                if (response.resultCode == 0 && users != null) {
                    removeFriendBySdid(WineFriendBiDirFragment.this, sdid);
                    Toast.makeText(context, R.string.wine_delete_friend_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Drops only the first user with the given sdid. The adapter and title count are refreshed
     * only while the fragment is attached and has an adapter.
     */
    private static void removeFriendBySdid(WineFriendBiDirFragment fragment, String sdid) {
        int temp = -1;
        for (int i = 0; i < fragment.users.size(); i++) {
            if (fragment.users.get(i).sdid.equals(sdid)) {
                temp = i;
                break;
            }
        }
        if (temp != -1) {
            fragment.users.remove(temp);
        }
        if (fragment.attachedActivity != null && fragment.adapter != null) {
            fragment.adapter.setUsers(fragment.users);
            fragment.adapter.notifyDataSetChanged();
            if (fragment.getActivity() instanceof WineFriendManagerActivity) {
                ((WineFriendManagerActivity) fragment.getActivity()).setFriendTitleCount(fragment.users.size());
            }
        }
    }

    /**
     * Works on a shallow copy of users taken in onPreExecute, so the shown list is not changed
     * while the sync runs. onPostExecute swaps the finished list in.
     */
    final class LoadFriendsTask extends BackgroundTask {

        boolean syncPending = false;
        ArrayList<WineUser> friends = null;

        @Override
        protected final Object doInBackground(Object... params) {
            // syncPending is true when the server still has more changes; onPostExecute then
            // starts a fresh task that copies the just-updated users.
            syncPending = !syncFriends(WineFriendBiDirFragment.this, friends);
            friends = enrichFriends(WineFriendBiDirFragment.this, friends);
            return friends;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (loadingDialog2 != null) {
                loadingDialog2.cancel();
                loadingDialog2 = null;
            }
            // Cleared before the attach check, so a later run shows no loading dialog even if this
            // result was dropped.
            needsRefresh = false;
            if (attachedActivity != null) {
                users = friends;
                adapter.setUsers(users);
                adapter.notifyDataSetChanged();
                updateSectionIndex(WineFriendBiDirFragment.this, users);
                if (getActivity() instanceof WineFriendManagerActivity) {
                    ((WineFriendManagerActivity) getActivity()).setFriendTitleCount(users.size());
                }
                if (syncPending && attachedActivity != null) {
                    new LoadFriendsTask().execute();
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            if (needsRefresh) {
                loadingDialog2 = new LoadingDialog(getActivity());
                loadingDialog2.show();
            }
            // ArrayList.clone copies the list but not the WineUser objects, so field changes such
            // as recommendTitle and blocked also touch the users currently shown.
            friends = (ArrayList<WineUser>) users.clone();
        }
    }
}
