/*
 * Lists the users who forwarded a resource, in the same way as the lover list. fetchUsers requests
 * a page synchronously, queues the sdids for name lookup and saves the reply's timestamp as
 * nextCursor. The count hooks report the adapter's size to the activity under index 1.
 */
package com.quararex.youni.wine.modules.userlist;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.wine.activity.WineResourceLoverListActivity;
import com.quararex.youni.wine.adapter.ResourceSharerAdapter;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.api.ForwardUsersResponse;
import com.quararex.youni.wine.api.ResourceHistoryRequest;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

import java.util.ArrayList;

public class WineResourceSharerListFragment extends WineUserListBaseFragment
{
    
  private String userId;
  
  private WineResourceLoverListActivity listActivity;
    
  public WineResourceSharerListFragment(WineResourceLoverListActivity activity, String userId)
  {
    this.userId = userId;
    this.listActivity = activity;
  }
  
  @Override
  protected final ArrayList<WineUser> fetchUsers(boolean refresh)
  {
    // Page value 0 and timestamp 0 start over on refresh; load-more sends 1 and the nextCursor
    // from the last successful fetch.
    int i = refresh ? 0 : 1;
    ResourceHistoryRequest request = new ResourceHistoryRequest(this.userId, i);
    getActivity();
    request.setUrl(WineResourceLoverListFragment.identity("http://service.example/feed/list_forward_user"));
    request.setContentType("application/octet-stream");

    if (!refresh)
      request.setTimestamp(this.nextCursor);
    else
      request.setTimestamp(0L);
    
    ForwardUsersResponse response = (ForwardUsersResponse)RequestDispatcher.sendSync(request, getActivity());
    // A non-zero code returns null, which the base fragment shows as the network error text
    // because showNetworkError is set for this class.
    if (response.getResultCode() != 0)
      return null;
    
    ArrayList<WineUser> sharers = response.getForwardUsers();
    ArrayList<String> sdids = new ArrayList();
    int num = sharers.size();
    for (int j=0; j<num; j++)
    {
      sdids.add(sharers.get(j).sdid);
    }
    NameLookup.enqueueSdids(sdids);
    this.nextCursor = response.getTimestamp();
    return sharers;
  }
  
  @Override
  protected final UserListAdapter createAdapter()
  {
    return new ResourceSharerAdapter();
  }
  
  /**
   * Uses index 1 here, against 0 in the lover list; the activity receives the adapter's current
   * size after each append and each replacement.
   */
  @Override
  protected final void onUsersUpdated()
  {
    if (this.listActivity == null)
      return;

    int i = this.adapter.getUserCount();
    this.listActivity.updateCount(1, i);
  }

  @Override
  protected final void onUsersLoaded(ArrayList<WineUser> loadedUsers)
  {
    if (this.listActivity == null)
      return;

    int i = this.adapter.getUserCount();
    this.listActivity.updateCount(1, i);
  }
}
