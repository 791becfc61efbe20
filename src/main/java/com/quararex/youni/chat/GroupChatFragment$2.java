package com.quararex.youni.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

final class GroupChatFragment$2 extends BroadcastReceiver {
    final GroupChatFragment fragment;

    GroupChatFragment$2(GroupChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Handles wallpaper changes, service state, and network or service connect events for the
        // open chat.
        if(action.equals("com.quararex.youni.action_wallpaper_changed"))
            fragment.onWallpaperChanged(intent);
        else
            if(action.equals("android.intent.action.SERVICE_STATE")) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    // State 0 means in service; 1 and 3 mean not available; any other value keeps
                    // the last flag, and the view is updated in each case.
                    switch(bundle.getInt("state")) {
                    
                    case 0:
                        fragment.serviceAvailable = true;
                        break;

                    case 1:
                    case 3:
                        fragment.serviceAvailable = false;
                        break;
                    }
                }
                fragment.updateServiceState();
            } else {
				if ("com.quararex.youni.ACTION_XNETWORK_CONNECTED".equals(action)) {
        			// Pending work is cleared before the connected flag changes, in each network
        			// branch.
        			fragment.clearPendingWork();
        			fragment.networkConnected = true;
        			fragment.composer.setSendEnabled(false);
				} else if ("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED".equals(action)) {
        			fragment.clearPendingWork();
        			fragment.networkConnected = false;
        			fragment.onNetworkLost();
				} else if ("service_connected".equals(action)) {
        			fragment.clearPendingWork();
        			// On service connect the network is not known from the intent, so the active
        			// connection is checked.
        			ConnectivityManager mConnectivityManager = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        			NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        			if ((activeNetworkInfo != null) && (activeNetworkInfo.isAvailable())) {
        				fragment.networkConnected = true;
        				fragment.composer.setSendEnabled(false);
        			} else {
        				fragment.networkConnected = false;
        				fragment.onNetworkLost();
        			}
				}
			}
    }
}
