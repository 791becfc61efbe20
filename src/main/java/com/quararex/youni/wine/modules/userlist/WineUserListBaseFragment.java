/*
 * Base for user-list screens with pull-to-refresh and load-more; subclasses supply fetchUsers and
 * createAdapter. The refresh listener calls fetchUsers(true) and replaces the adapter's rows. The
 * load-more callback calls fetchUsers(false) and appends. Each finishes in onRefreshComplete by
 * running a hook, redrawing and setting the empty or error text. In order, onCreate registers the
 * name-lookup receiver, onCreateView inflates views and applies per-subclass settings,
 * onActivityCreated creates the adapter and attaches the listeners, and onDestroy unregisters the
 * receiver.
 */
package com.quararex.youni.wine.modules.userlist;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.widget.ProgressOverlay;
import com.quararex.youni.wine.adapter.UserListAdapter;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;

import java.util.ArrayList;

public abstract class WineUserListBaseFragment extends WineBaseFragment
{
  /**
   * Set in onCreateView only for the lover, sharer and block-list subclasses; otherwise
   * getEmptyText returns null and a successful empty load sets no text.
   */
  protected String emptyMessage = null;
  protected ImageView quickSearchBar;
  protected int tabCounts[] = new int[28];
  /**
   * Paging cursor owned by subclasses, which write it from each reply and read it on the next
   * load-more.
   */
  protected long nextCursor;
  protected ProgressRefreshListView listView;
  protected ProgressOverlay overlay = null;
  private View headerView;
  protected TextView emptyView;
  protected UserListAdapter adapter;
  /**
   * True from the end of a fetch in onRefresh until the matching onRefreshComplete; an onRefresh
   * that finds it set is skipped together with its onRefreshComplete.
   */
  private boolean loading;
  /**
   * True only for the lover and sharer lists, where a failed fetch shows the network error text
   * instead of the empty text.
   */
  private boolean showNetworkError = false;
  private LoadingDialog loadingDialog;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;
  
  /**
   * Each fetch replaces users with the page it returned, so this counts the last page, not the
   * adapter's whole list.
   */
  public final int getUserCount()
  {
    return this.users.size();
  }
  
  protected abstract ArrayList<WineUser> fetchUsers(boolean refresh);

  protected ArrayList<WineUser> users = new ArrayList();

  private RefreshableListView.RefreshCallback loadMoreListener = new RefreshableListView.RefreshCallback()
  {
    private ArrayList<WineUser> pendingUsers;
    private boolean skipped;

    @Override
    public final void onRefreshPrepare()
    {
    }

    @Override
    public final void onRefresh()
    {
      // Remembered so that the paired onRefreshComplete ignores this round as well.
      this.skipped = WineUserListBaseFragment.this.loading;
      if (this.skipped)
        return;

      this.pendingUsers = WineUserListBaseFragment.this.fetchUsers(false);
      WineUserListBaseFragment.this.users = this.pendingUsers;

      WineUserListBaseFragment.this.loading = true;
    }

    @Override
    public final void onRefreshComplete()
    {
      if (this.skipped)
        return;

      // A non-null page is appended and earlier rows stay; for example, 20 shown rows plus a page
      // of 10 give 30.
      if (this.pendingUsers != null)
      {
        WineUserListBaseFragment.this.adapter.addUsers(this.pendingUsers);

        WineUserListBaseFragment.this.onUsersUpdated();

        WineUserListBaseFragment.this.listView.invalidateViews();

        if ((WineUserListBaseFragment.this.adapter.getCount() <= 0) && (!TextUtils.isEmpty(WineUserListBaseFragment.this.getEmptyText())))
          WineUserListBaseFragment.this.emptyView.setText(WineUserListBaseFragment.this.getEmptyText());

      }
      else
      {
        // A null page leaves the rows as they were and shows either the network error text or,
        // when nothing is listed, the empty text.
        if (WineUserListBaseFragment.this.showNetworkError)
        {
          String message = WineUserListBaseFragment.this.getActivity().getString(R.string.wine_network_exception);

          WineUserListBaseFragment.this.emptyView.setText(message);
        }
        else if (WineUserListBaseFragment.this.adapter.getCount() <= 0)
        {
          WineUserListBaseFragment.this.emptyView.setText(WineUserListBaseFragment.this.getEmptyText());
        }
      }

      WineUserListBaseFragment.this.loading = false;
    }
  };

  private RefreshableListView.RefreshListener refreshListener = new RefreshableListView.RefreshListener()
  {
    private ArrayList<WineUser> pendingUsers;
    private boolean skipped;

    @Override
    public final void onRefreshPrepare()
    {
    }

    @Override
    public final void onRefresh()
    {
      this.skipped = WineUserListBaseFragment.this.loading;
      if (this.skipped)
        return;

      this.pendingUsers = WineUserListBaseFragment.this.fetchUsers(true);
      WineUserListBaseFragment.this.users = this.pendingUsers;

      WineUserListBaseFragment.this.loading = true;
    }

    @Override
    public final void onRefreshComplete()
    {
      if (this.skipped)
        return;

      // Cleared first so that an error or empty text from an earlier load does not remain over a
      // successful result.
      WineUserListBaseFragment.this.emptyView.setText("");
      if (this.pendingUsers != null)
      {
        // setUsers replaces the rows, so a refresh starts the list over.
        WineUserListBaseFragment.this.adapter.setUsers(this.pendingUsers);

        WineUserListBaseFragment.this.onUsersLoaded(this.pendingUsers);
        WineUserListBaseFragment.this.listView.invalidateViews();

        if ((WineUserListBaseFragment.this.adapter.getCount() <= 0) && (!TextUtils.isEmpty(WineUserListBaseFragment.this.getEmptyText())))
          WineUserListBaseFragment.this.emptyView.setText(WineUserListBaseFragment.this.getEmptyText());

      }
      else
      {
        if (WineUserListBaseFragment.this.showNetworkError)
        {
          String message = WineUserListBaseFragment.this.getActivity().getString(R.string.wine_network_exception);

          WineUserListBaseFragment.this.emptyView.setText(message);
        }
        else if (WineUserListBaseFragment.this.adapter.getCount() <= 0)
        {
          WineUserListBaseFragment.this.emptyView.setText(WineUserListBaseFragment.this.getEmptyText());
        }

      }

      // The loading dialog is shown only until the first refresh finishes.
      if (WineUserListBaseFragment.this.loadingDialog != null)
      {
        // Nulled after cancelling, so later refreshes skip it.
        WineUserListBaseFragment.this.loadingDialog.cancel();
        WineUserListBaseFragment.this.loadingDialog = null;
      }

      WineUserListBaseFragment.this.loading = false;
    }
  };

  /**
   * Hook run after a load-more append; the default only notifies the adapter, and the lover and
   * sharer lists replace it.
   */
  protected void onUsersUpdated()
  {
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Hook run after a refresh has replaced the rows, with the same default.
   */
  protected void onUsersLoaded(ArrayList<WineUser> loadedUsers) {
    if (this.adapter != null)
      this.adapter.notifyDataSetChanged();
  }

  /**
   * Subclasses may return a view to show above the rows; it is built in onCreateView and added in
   * onActivityCreated.
   */
  protected View createHeaderView(LayoutInflater inflater)
  {
    return null;
  }

  protected String getEmptyText() {
    return this.emptyMessage;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    this.receiver = new FindNameReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("find_name_by_sdid_finished");
    this.broadcastManager.registerReceiver(this.receiver, filter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.wine_fragment_user_list, container, false);

    this.headerView = createHeaderView(inflater);

    this.listView = ((ProgressRefreshListView)view.findViewById(R.id.wine_user_list));
    this.emptyView = ((TextView)view.findViewById(R.id.wine_user_list_empty));

    // Both the lover and sharer lists enable the network error text, while the block list only
    // gets its empty message and no divider.
    if ((this instanceof WineResourceLoverListFragment)) {
      this.emptyMessage = getActivity().getResources().getString(R.string.wine_resource_lover_list_empty);
      this.listView.setDivider(null);
      this.showNetworkError = true;
    } else if ((this instanceof WineResourceSharerListFragment)) {
      this.emptyMessage = getActivity().getResources().getString(R.string.wine_resource_sharer_list_empty);
      this.listView.setDivider(null);
      this.showNetworkError = true;
    } else if ((this instanceof WineBlackListFragment)) {
      this.emptyMessage = getActivity().getResources().getString(R.string.wine_resource_black_list_empty);
      this.listView.setDivider(null);
    }

    // The quick search bar is hidden for every subclass; only its images are set.
    this.quickSearchBar = ((ImageView)view.findViewById(R.id.quick_search_bar));
    this.quickSearchBar.setVisibility(View.GONE);
    this.quickSearchBar.setImageResource(R.drawable.quick_search_bar_without_q);

    ((ImageView)view.findViewById(R.id.quick_search_thumb)).setImageResource(R.drawable.quick_search_thumb2);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The header is added before setAdapter, as ListView requires on older platform versions.
    if (this.headerView != null) {
      this.listView.addHeaderView(this.headerView, null, false);
    }

    this.adapter = createAdapter();

    this.listView.setAdapter(this.adapter);
    this.listView.setRefreshListener(this.refreshListener);
    this.listView.setRefreshCallback(this.loadMoreListener);

    // The dialog stays up until the refresh listener's onRefreshComplete cancels it.
    this.loadingDialog = new LoadingDialog(getActivity());
    this.loadingDialog.show();

    this.listView.completeRefresh();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Pairs with the registration in onCreate.
    this.broadcastManager.unregisterReceiver(this.receiver);

    UserListAdapter.reset();
  }

  public final void scrollToTop()
  {
    // Moves position 0, which is the header if one was added, to the top with no offset.
    this.listView.setSelectionFromTop(0, 0);
  }

  protected abstract UserListAdapter createAdapter();
}
