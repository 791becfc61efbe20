package com.quararex.youni.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveChatActivity;

/**
 * Click handler that opens the archive screen for the current draft's contact.
 */
final class MucChatFragment$19 implements View.OnClickListener
{

    final MucChatFragment fragment;

    @Override
    public final void onClick(View paramView) {
        AppContext.getInstance();
        ArHelper.isAutoArchiveEnabled();
        Intent intent = new Intent(fragment.getActivity(), ArchiveChatActivity.class);
        // An alternate number, when present, takes precedence over the draft address.
        if (!TextUtils.isEmpty(fragment.draft.getLocalNumber())) {
            intent.putExtra("number", fragment.draft.getLocalNumber());
        } else {
            intent.putExtra("number", fragment.draft.getAddress());
        }
        fragment.startActivity(intent);
    }

    MucChatFragment$19(MucChatFragment mucChatFragment)
    {
        fragment = mucChatFragment;
    }
}
