/*
 * Redraws the owning fragment's visible rows when the local broadcast "find_name_by_sdid_finished"
 * arrives; WineUserListBaseFragment registers it in onCreate and unregisters it in onDestroy.
 */
package com.quararex.youni.wine.modules.userlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FindNameReceiver extends BroadcastReceiver
{
  final WineUserListBaseFragment fragment;
  
  FindNameReceiver(WineUserListBaseFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    if ("find_name_by_sdid_finished".equals(intent.getAction()))
      fragment.listView.invalidateViews();
  }
}
