/*
 * Shows the mutual friends of a given user in one unpaged load and opens a tapped user's profile
 * page. fetchUsers answers only refreshes and queues the fetched sdids for name lookup. A parse
 * failure becomes a toast plus an empty list. onActivityCreated registers the fragment as click
 * listener after the base setup has assigned listView.
 */
package com.quararex.youni.wine.modules.userlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.adapter.MutualFriendAdapter;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.api.FriendsResponse;
import com.quararex.youni.wine.api.UserListRequest;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.util.ArrayList;

public class WineSomebodysFriendListFragment extends WineUserListBaseFragment
  implements AdapterView.OnItemClickListener
{
  private String userId;
  
  private String userName;
  
  public WineSomebodysFriendListFragment(String userId, String userName)
  {
    this.userId = userId;
    this.userName = userName;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.listView.setOnItemClickListener(this);
  }
  
  @Override
  protected final ArrayList<WineUser> fetchUsers(boolean refresh)
  {
    // Mutual friends are loaded in a single page; there is nothing more to load.
    if (!refresh)
      return null;
    
    UserListRequest request = new UserListRequest();
    request.setUid(this.userId);
    request.setUrl("http://service.example/uic/v2/friendships/mutual.json");
    request.setContentType("application/octet-stream");
    final FriendsResponse response = (FriendsResponse)RequestDispatcher.sendSync(request, getActivity());
    
    // With an attached activity, a parse failure returns an empty list, which the base refresh
    // treats as success: the adapter is cleared and the empty text is shown. Without an activity
    // the code falls through to the result-code check.
    if (response.getParseState() != 0)
    {
      final Activity activity = getActivity();
      if (activity != null)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public final void run()
          {
            Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
          }
        });
        return new ArrayList();
      }
    }
    
    // Null instead keeps the current rows; as showNetworkError is false here, the empty text
    // appears only if the adapter is empty.
    if (response.getResultCode() != 0)
      return null;

    ArrayList<WineUser> mutual = response.getFriends();
    ArrayList<String> sdids = new ArrayList();
    int j = mutual.size();
    for (int i=0; i<j; i++)
    {
      sdids.add(mutual.get(i).sdid);
    }
    NameLookup.enqueueSdids(sdids);
    return mutual;
  }
  
  @Override
  protected final String getEmptyText()
  {
    return getString(R.string.wine_mutual_friend_empty);
  }
  
  @Override
  protected final UserListAdapter createAdapter()
  {
    return new MutualFriendAdapter();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The row id, cast to int, is used as the index into the adapter's users.
    WineUser friend = this.adapter.getWineUser((int) id);
    Intent intent = new Intent(AppContext.getInstance(), WineUserInfoPageActivity.class);
    // Tapping the current account's own entry, or one without an sdid, opens the page with no user
    // extras.
    if (friend.sdid != null && !friend.sdid.equals(AccountUtils.getNumAccount()))
    {
      intent.putExtra("user_sdid", friend.sdid);
      intent.putExtra("name", friend.nickname);
    }
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppContext.getInstance().startActivity(intent);
  }
}
