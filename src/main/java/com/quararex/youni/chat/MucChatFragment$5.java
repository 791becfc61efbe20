package com.quararex.youni.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the message list when gift info changes.
 */
final class MucChatFragment$5 extends BroadcastReceiver
{

    final MucChatFragment fragment;

    MucChatFragment$5(MucChatFragment mucChatFragment)
    {
        fragment = mucChatFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Checking for null covers broadcasts that arrive before the adapter exists.
        if ("action_gift_info_changed".equals(intent.getAction()) && fragment.messageAdapter != null)
        {
            fragment.messageAdapter.notifyDataSetChanged();
            return;
        } else
        {
            return;
        }
    }
}
