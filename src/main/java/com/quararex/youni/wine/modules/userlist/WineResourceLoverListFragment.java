/*
 * Lists the users who liked a resource and pages through them with a timestamp cursor. The base
 * fragment's refresh and load-more listeners call fetchUsers, which sends the request
 * synchronously, queues each user's sdid for name lookup and stores the reply's timestamp in
 * nextCursor for the next page. The count hooks then report the adapter's size to the activity
 * under index 0.
 */
package com.quararex.youni.wine.modules.userlist;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.wine.activity.WineResourceLoverListActivity;
import com.quararex.youni.wine.adapter.ResourceLoverAdapter;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.api.LikeUsersResponse;
import com.quararex.youni.wine.api.ResourceMessagesRequest;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

import java.util.ArrayList;

public class WineResourceLoverListFragment extends WineUserListBaseFragment
{
    
  private String userId;
  
  private WineResourceLoverListActivity listActivity;
  
  public WineResourceLoverListFragment(WineResourceLoverListActivity activity, String userId)
  {
    this.userId = userId;
    this.listActivity = activity;
  }

  // Returns the given string unchanged.
  public static final String identity(String value)
  {
    return value;
  }

  @Override
  protected final ArrayList<WineUser> fetchUsers(boolean refresh)
  {
    // A refresh sends page value 0 with timestamp 0; a load-more sends 1 with the nextCursor saved
    // by the previous successful call.
    int i = refresh ? 0 : 1;
    ResourceMessagesRequest request = new ResourceMessagesRequest(this.userId, i);
    getActivity();
    request.setUrl("http://service.example/feed/list_like_user");
    request.setContentType("application/octet-stream");
    if (!refresh)
      request.setTimestamp(this.nextCursor);
    else
      request.setTimestamp(0L);
    
    LikeUsersResponse response = (LikeUsersResponse)RequestDispatcher.sendSync(request, getActivity());
    // Returning null makes the base fragment keep the current rows and, since showNetworkError is
    // true for this class, show the network error text.
    if (response.getResultCode() != 0)
      return null;
    
    ArrayList<WineUser> lovers = response.getLikeUsers();
    ArrayList<String> sdids = new ArrayList();
    int size = lovers.size();
    for (int j=0; j<size; j++)
    {
      sdids.add(lovers.get(j).sdid);
    }
    NameLookup.enqueueSdids(sdids);
    this.nextCursor = response.getTimestamp();
    return lovers;
  }
  
  @Override
  protected final UserListAdapter createAdapter()
  {
    return new ResourceLoverAdapter();
  }

  /**
   * These overrides do not call the base notifyDataSetChanged; after this hook the base listener
   * invalidates the list views.
   */
  @Override
  protected final void onUsersUpdated()
  {
    if ((this.listActivity == null) || (this.adapter == null))
      return;

    int i = this.adapter.getUserCount();
    this.listActivity.updateCount(0, i);
  }

  @Override
  protected final void onUsersLoaded(ArrayList<WineUser> loadedUsers)
  {
    if ((this.listActivity == null) || (this.adapter == null))
      return;

    int i = this.adapter.getUserCount();
    this.listActivity.updateCount(0, i);
  }
}
