/*
 * Shows and edits the user's black list. On start it displays blacklisted rows from the local user
 * database. fetchUsers loads the server copy, merging profiled users with plain blocked numbers
 * and sorting them by pinyin. Removing an entry from the context menu, or adding contacts through
 * the picker, first changes userList and the adapter at once. persistBlackList then copies the
 * list into ServerSettings, and the result is uploaded. If the upload fails, a clone taken before
 * the change is restored and persisted again.
 */
package com.quararex.youni.wine.modules.userlist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.jni.contacts.PinyinTool;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.activity.WineFriendManagerActivity;
import com.quararex.youni.wine.adapter.ReadOnlyUserAdapter;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.friend.WineFriendManager;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.model.WineUserRow;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.widget.ProgressOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WineBlackListFragment extends WineUserListBaseFragment {

    /**
     * Holds the same adapter that createAdapter returns, typed so that getWineUser and setUsers
     * can be called on it.
     */
    ReadOnlyUserAdapter adapter2;
    Activity activity;
    /**
     * The list currently shown. fetchUsers, LoadBlackListTask and failed-upload restores replace
     * it, and persistBlackList and pickContacts read it.
     */
    ArrayList<WineUser> userList;
    private ServerSettings serverSettings;
    private AvatarLoader imageLoader;
    /**
     * Set in onDestroy; upload callbacks check it so they do not touch the UI after the fragment
     * is gone.
     */
    boolean destroyed = false;
    public WineBlackListFragment() {
        super();
        // Starts empty; its JSON is loaded from preferences in onResume.
        serverSettings = new ServerSettings();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        destroyed = false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        View view = super.onCreateView(layoutinflater, viewgroup, bundle);
        quickSearchBar.setVisibility(View.GONE);
        overlay = new ProgressOverlay(getActivity(), listView, tabCounts, quickSearchBar);
        return view;
    }

    @Override
    public void onAttach(Activity activity1) {
        super.onAttach(activity1);
        activity = activity1;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
    	// The image loader must exist before createAdapter runs, because the adapter is built with
    	// it.
    	imageLoader = new AvatarLoader(getActivity(), R.drawable.default_portrait);
        super.onActivityCreated(bundle);
        registerForContextMenu(listView);
        listView.setTopRefreshEnabled(false);
        listView.setBottomRefreshEnabled(false);
        // The local database list is shown first, so rows appear before any server fetch
        // completes.
        new LoadBlackListTask().start(new Void[0]);
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(listView);
        imageLoader.release();
        destroyed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so persistBlackList and the upload work on the latest stored
        // settings.
        serverSettings.load();
        imageLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.pause();
    }

    @Override
    protected final View createHeaderView(LayoutInflater layoutinflater) {
    	View view = layoutinflater.inflate(R.layout.wine_friend_black_list_fragment_head_view,null);
    	return null;
    }

    @Override
    protected final UserListAdapter createAdapter() {
        adapter2 = new ReadOnlyUserAdapter(imageLoader);
        return adapter2;
    }

    /**
     * Sends the black list request synchronously and turns each returned user into a WineUserRow.
     * It then appends plain blocked numbers, sorts the result, and enriches it through
     * fillContactInfo. On any failure it posts a toast through runOnUiThread and passes null on.
     */
    @Override
    protected final ArrayList<WineUser> fetchUsers(boolean flag) {
        BlackListResponse blacklistactivity = (BlackListResponse)RequestDispatcher.sendSync(new BlackListRequest(), getActivity());
        ArrayList<WineUser> arraylist;
        if(blacklistactivity != null && blacklistactivity.getResultCode() == 0)
        {
            ArrayList<BlackListUserInfo> arraylist1 = blacklistactivity.getUsers();
            arraylist = new ArrayList<WineUser>();
            if(arraylist1 != null)
            {
                for(Iterator<BlackListUserInfo> iterator = arraylist1.iterator(); iterator.hasNext(); )
                {
                    BlackListUserInfo blacklistuserinfo = iterator.next();
                    // The numeric sdid becomes its decimal string, for example 1024 becomes
                    // "1024", which is the key NameLookup uses.
                    String s3 = String.valueOf(blacklistuserinfo.sdid);
                    WineUser wineuser = new WineUserRow();
                    wineuser.phone = blacklistuserinfo.phone;
                    wineuser.sdid = s3;
                    wineuser.nickname = blacklistuserinfo.nickname;
                    wineuser.headImgUrl = blacklistuserinfo.headImgUrl;
                    wineuser.pinned = true;
                    // Nicknames are chosen in this order: the name cached by NameLookup (a miss
                    // queues the sdid for lookup), then the server nickname, then the contact name
                    // for the phone, then the phone itself.
                    String s4 = NameLookup.getName(s3);
                    if(!TextUtils.isEmpty(s4))
                        wineuser.nickname = s4;
                    else
                        NameLookup.enqueueSdid(s3);
                    if(TextUtils.isEmpty(wineuser.nickname))
                        wineuser.nickname = ContactNameResolver.getInstance().getName(getActivity(), blacklistuserinfo.phone);
                    if(TextUtils.isEmpty(wineuser.nickname))
                        wineuser.nickname = wineuser.phone;
                    arraylist.add(wineuser);
                }

            }
            // Blocked ids have no server profile, so they are built from local contact data only.
            arraylist.addAll(buildUsersFromNumbers(blacklistactivity.getBlockedIds()));
            // Orders users by comparing each nickname's PinyinTool array joined with tabs, as
            // plain strings.
            Collections.sort(arraylist, new Comparator() {

                @Override
                public final int compare(Object obj, Object obj1)
                {
                    WineUser wineuser = (WineUser)obj;
                    WineUser wineuser1 = (WineUser)obj1;
                    String as[] = PinyinTool.getPinyinArray(wineuser.nickname);
                    String as1[] = PinyinTool.getPinyinArray(wineuser1.nickname);
                    return TextUtils.join("\t", as).compareTo(TextUtils.join("\t", as1));
                }

            });
            userList = arraylist;
        }else{
        	getActivity().runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    ArchiveHelper.showToast(getActivity(), R.string.network_exception);
                }

            });
        	// Null here reaches fillContactInfo and becomes the returned list.
        	arraylist = null;
        }
        
        userList = WineFriendBiDirFragment.fillContactInfo(getActivity(), arraylist);
        return userList;
    }

    @Override
    protected final void onUsersLoaded(ArrayList<WineUser> arraylist) {
        WineFriendManager.upsertFriends(getActivity(), arraylist);
        if(getActivity() instanceof WineFriendManagerActivity)
            ((WineFriendManagerActivity)getActivity()).setBlackTitleCount(users.size());
    }

    /**
     * Turns bare phone numbers into pinned rows whose nickname is the contact name when one
     * exists, and the number otherwise. An empty list comes back for null input.
     */
    private ArrayList<WineUser> buildUsersFromNumbers(ArrayList<String> arraylist) {
    	ArrayList<WineUser> arraylist1 = new ArrayList<WineUser>();
        if(arraylist != null)
        {
            String s;
            WineUserRow wineuserrow;
            for(Iterator<String> iterator = arraylist.iterator(); iterator.hasNext(); arraylist1.add(wineuserrow))
            {
                s = iterator.next();
                wineuserrow = new WineUserRow();
                wineuserrow.phone = s;
                wineuserrow.nickname = s;
                wineuserrow.pinned = true;
                ContactNameResolver.ContactInfo contactinfo = 
                	ContactNameResolver.getInstance().getContactInfo(getActivity(), s);
                String s1 = contactinfo.name;
                if(!TextUtils.isEmpty(s1))
                    wineuserrow.nickname = s1;
                // rowId is only set for a positive contact id, so unknown numbers keep the row's
                // default.
                if(contactinfo.contactId > 0L)
                    wineuserrow.rowId = contactinfo.contactId;
            }

        }
        return arraylist1;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
        contextmenu.setHeaderTitle(R.string.wine_friend_manager_remove_from_blacklist_dlg_title);
        contextmenu.add(0, 0, 0, getString(R.string.wine_friend_manager_remove_from_blacklist_dlg_item));
        contextmenu.add(0, 1, 0, getString(R.string.wine_cancel));
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo();
        // List positions include header views, so the header count is subtracted to get the
        // adapter index.
        int k = adaptercontextmenuinfo.position - listView.getHeaderViewsCount();
        final WineUser user = adapter2.getWineUser(k);
        switch (menuitem.getItemId()) {
        case 0:
        	// ArrayList.clone is shallow: the backup shares the same WineUser objects and is only
        	// used to restore membership.
        	final ArrayList backup = (ArrayList)userList.clone();
            userList.remove(user);
            adapter2.setUsers(userList);
            adapter2.notifyDataSetChanged();
            // Persisting before the request is built means the request's blackers and the captured
            // settings already leave the user out.
            persistBlackList();
            
            SettingsSyncRequest request = new SettingsSyncRequest();
            request.setBlackers(serverSettings.getBlackList());
            ServerSettings.SaveSettingsCallback callback = new ServerSettings.SaveSettingsCallback(serverSettings.getSettings(), new ServerSettings.BooleanCallback() {

                @Override
                public final void onResult(boolean saveSuccess)
                {
                    if(!destroyed)
                    {
                        if(saveSuccess)
                        {
                        	ArchiveHelper.showToast(getActivity(),
                        			R.string.wine_friend_manager_remove_from_blacklist_success);
                            // The local store unblocks the user only after the server has accepted
                            // the change.
                            WineFriendManager.unblockFriend(activity, user);
                            if(getActivity() instanceof WineFriendManagerActivity)
                                ((WineFriendManagerActivity)getActivity()).setBlackTitleCount(users.size());
                        } else
                        {
                            AppContext.showToast(R.string.network_exception, Toast.LENGTH_SHORT);
                            // The backup is restored and persisted again, so both ServerSettings
                            // and the view match the list from before the removal.
                            userList = backup;
                            adapter2.setUsers(userList);
                            adapter2.notifyDataSetChanged();
                            persistBlackList();
                        }
                       
                    }
                }

            });
            ApiRequests.uploadUserConfig(
            		request, callback,
            		null,
            		getActivity());
            
            break;
        
        }
        // Item 1 (cancel) needs no action; both items end in the superclass handler.
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Rebuilds every Blacker from userList, each with its phone and sdid, then save() writes them
     * into the settings JSON in memory.
     */
    final void persistBlackList() {
    	ArrayList<ServerSettings.Blacker> arraylist = new ArrayList<ServerSettings.Blacker>();
    	for(Iterator<WineUser> iterator = userList.iterator(); iterator.hasNext(); ){
    		WineUser user = iterator.next();
    		arraylist.add(new ServerSettings.Blacker(user.phone, user.sdid));
    	}
        serverSettings.setBlackList(arraylist);
        serverSettings.save();
    }

    public final void pickContacts() {
    	Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
        intent.putExtra("is_batch_invite", true);
        intent.putExtra("is_add_black_list", true);
        intent.putExtra("title", getString(R.string.wine_add_to_black_list));
        intent.putExtra("is_fitler", true);
        // The phones of current entries are sent as recipients_numbers together with is_fitler.
        int size = userList.size();
        String as[] = new String[size];
        for(int i = 0; i < size; i++)
            as[i] = userList.get(i).phone;

        intent.putExtra("recipients_numbers", as);
        startActivityForResult(intent, 0);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK. The request code is not checked, so any result carrying
        // recipients is treated as an addition.
        if(resultCode != -1 || intent == null)
            return;
        ArrayList arraylist = intent.getParcelableArrayListExtra("recipients");
        if(arraylist == null || arraylist.size() == 0)
            return;
        final ArrayList backup = (ArrayList)userList.clone();
        for(int i = 0; i < arraylist.size(); i++)
        {
            Recipients recipients = (Recipients)arraylist.get(i);
            WineUserRow wineuserrow = new WineUserRow();
            wineuserrow.phone = recipients.getNumber();
            wineuserrow.nickname = recipients.getDisplayName();
            wineuserrow.rowId = recipients.getContactId();
            ContactNameResolver.ContactInfo info = 
            	ContactNameResolver.getInstance().getContactInfo(getActivity(), wineuserrow.phone);
            // sdid is only set when the contact lookup has one; otherwise blackersToJson stores
            // the phone for this entry.
            if(!TextUtils.isEmpty(info.sdid))
                wineuserrow.sdid = info.sdid;
            userList.add(wineuserrow);
        }

        adapter2.setUsers(userList);
        adapter2.notifyDataSetChanged();
        persistBlackList();
        SettingsSyncRequest request = new SettingsSyncRequest();
        request.setBlackers(serverSettings.getBlackList());
        ServerSettings.SaveSettingsCallback callback = new ServerSettings.SaveSettingsCallback(serverSettings.getSettings(), 
        		new ServerSettings.BooleanCallback() {

                    @Override
                    public final void onResult(boolean success)
                    {
                        if(!destroyed)
                        {
                            if(success)
                            {
                            	ArchiveHelper.showToast(getActivity(),
                                		R.string.wine_friend_manager_add_to_blacklist_success);
                                if(getActivity() instanceof WineFriendManagerActivity)
                                    ((WineFriendManagerActivity)getActivity()).setBlackTitleCount(users.size());
                            } else
                            {
                                AppContext.showToast(R.string.network_exception, Toast.LENGTH_SHORT);
                                userList = backup;
                                adapter2.setUsers(userList);
                                adapter2.notifyDataSetChanged();
                                persistBlackList();
                            }
                        }
                    }

        });
        ApiRequests.uploadUserConfig(request, callback, null, getActivity());
    }
    
    /**
     * Reads rows whose is_black column holds the text 'true'. It returns null when the query gives
     * no cursor, and an empty list when nothing matches.
     */
    private List<WineUser> loadBlackListFromDatabase() {
        List<WineUser> users = null;
        ArrayList localArrayList = new ArrayList();
        Cursor localCursor = this.activity.getContentResolver().query(WineFriendManager.WineUserColumns.CONTENT_URI,
        		WineFriendManager.WineUserColumns.USER_PROJECTION, "is_black='true'", null, null);
        if (localCursor != null)
        {
          try {
        	  String msgStr = "Get user from database count is: " + localCursor.getCount();
              DebugLog.e();
              while (localCursor.moveToNext())
              {
                WineUserRow localWineUserRow = new WineUserRow(localCursor);
                localArrayList.add(localWineUserRow);
              }
            }
            finally
            {
              if (localCursor != null)
                localCursor.close();
            }
            users = localArrayList;
        	}
        return users;
      }
    
    /**
     * Loads the cached black list off the UI thread and shows it once done. Database errors count
     * as no data.
     */
    final class LoadBlackListTask extends BackgroundTask{

        boolean cancelled = false;

        // Waits briefly when nothing was loaded so the empty state is not shown instantly.
        private List<WineUser> fetchBlackList() {
          List<WineUser> users = null;
          try
          {
            users = loadBlackListFromDatabase();
          }
          catch (Exception localException)
          {
          }
          // The loop body returns at once, so this acts as an if: a non-empty list is returned
          // without the delay.
          while ((users != null) && (users.size() != 0))
            return users;

          try
          {
            Thread.sleep(500L);
          }
          catch (InterruptedException localInterruptedException)
          {
            localInterruptedException.printStackTrace();
          }
          return users;
        }

        @Override
        protected final Object runInBackground(Object... params) {
          return fetchBlackList();
        }

        @Override
        protected final void onPostExecute(Object result) {
        	List<WineUser> user = (List<WineUser>)result;
            // activity is assigned in onAttach; while it is null the fragment has no views to
            // update.
            if (activity == null)
              return;
          
            if ((user == null) || (user.size() == 0)) {
            	emptyView.setText(getEmptyText());
            } else {
            	// The base users field and userList are set to the same new list, so later edits
            	// to userList also change users.
            	users = new ArrayList<WineUser>();
            	users.addAll(user);
            	userList = users;
            	adapter2.setUsers(users);
            	adapter2.notifyDataSetChanged();
            }
          
        }
      }
    
}
