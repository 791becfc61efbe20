/*
 * Lists a user's friends or followers, chosen by listType, and pages through them with an offset
 * cursor. fetchUsers sends the request synchronously and queues each returned sdid for name
 * lookup. It also stores the reply's total in nextOffset, which the next load-more sends as its
 * cursor.
 */
package com.quararex.youni.wine.modules.userlist;

import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.wine.adapter.SimpleUserAdapter;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.api.FriendsResponse;
import com.quararex.youni.wine.api.UserListRequest;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

import java.util.ArrayList;

public class WineUserListFragment extends WineUserListBaseFragment
{
    
  private int listType;
  
  private String userId;
  
  private int nextOffset;
  
  public WineUserListFragment(int listType, String userId)
  {
    this.listType = listType;
    this.userId = userId;
  }
  
  @Override
  protected final UserListAdapter createAdapter()
  {
    // The adapter starts with its own empty list; the base fragment fills it through setUsers and
    // addUsers.
    getActivity();
    ArrayList<WineUser> users = new ArrayList();
    return new SimpleUserAdapter(users);
  }
  
  @Override
  protected final ArrayList<WineUser> fetchUsers(boolean init)
  {
    FriendsResponse response;
    // A refresh sends no cursor; a load-more sends nextOffset.
    if (init)
    {
      UserListRequest usersRequest = new UserListRequest();
      usersRequest.setUid(this.userId);
      usersRequest.setContentType("application/octet-stream");

      // 1: friends, 2: followers
      switch (this.listType)
      {
      case 1:
        usersRequest.setUrl("http://service.example/uic/friendships/friends.json");
        break;
      case 2:
        usersRequest.setUrl("http://service.example/uic/friendships/followers.json");
        break;
      // Any other listType leaves the URL unset by this code.
      default:
        break;
      };
      response = (FriendsResponse)RequestDispatcher.sendSync(usersRequest, getActivity());

      // Null keeps the rows already shown; showNetworkError is false for this class, so only the
      // empty text can appear.
      if (response.getResultCode() != 0)
        return null;

      ArrayList<WineUser> users = response.getFriends();
      ArrayList<String> sdids = new ArrayList();
      int size = users.size();
      for (int i=0; i<size; i++)
      {
        sdids.add(users.get(i).sdid);
      }
      NameLookup.enqueueSdids(sdids);
      // For example, if the reply's total is 20, the next load-more sends cursor 20.
      this.nextOffset = response.getTotal();
      return users;
    }

    UserListRequest usersRequest = new UserListRequest();
    usersRequest.setContentType("application/octet-stream");
    usersRequest.setUid(this.userId);
    // nextOffset is 0 until a first successful fetch has stored a total.
    usersRequest.setCursor(this.nextOffset);
    switch (this.listType)
    {
    case 1:
      usersRequest.setUrl("http://service.example/uic/friendships/friends.json");
      break;
    case 2:
      usersRequest.setUrl("http://service.example/uic/friendships/followers.json");
      break;
    default:
      break;
    }
    response = (FriendsResponse)RequestDispatcher.sendSync(usersRequest, getActivity());

    if (response.getResultCode() != 0)
      return null;

    ArrayList<WineUser> users = response.getFriends();
    ArrayList<String> sdids = new ArrayList();
    int size = users.size();
    for (int i=0; i<size; i++)
    {
      sdids.add(users.get(i).sdid);
    }
    NameLookup.enqueueSdids(sdids);
    this.nextOffset = response.getTotal();
    return users;
  }
}
