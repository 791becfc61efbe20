package com.quararex.youni.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received broadcast to the fragment unchanged.
 */
final class MucChatFragment$4 extends BroadcastReceiver
{

    final MucChatFragment fragment;

    MucChatFragment$4(MucChatFragment mucChatFragment)
    {
        fragment = mucChatFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        fragment.handleBroadcast(intent);
    }
}
