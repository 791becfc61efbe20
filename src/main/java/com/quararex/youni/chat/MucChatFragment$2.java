package com.quararex.youni.chat;

import android.text.TextUtils;

import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.backpicture.BackPictureManager;

/**
 * Size listener that applies the chat wallpaper on first load and picks the title bar style.
 */
final class MucChatFragment$2 implements ChatBgLinearLayout.SizeChangeListener
{

    final MucChatFragment fragment;

    MucChatFragment$2(MucChatFragment mucChatFragment)
    {
        fragment = mucChatFragment;
    }

    @Override
    public final void onSizeChanged(boolean flag, int i, int j)
    {
        // Only reacts when the flag is set; otherwise the size change is ignored.
        if (!flag) {
            return;
        }
        if (fragment.firstLoad) {
            fragment.firstLoad = false;
            fragment.wallpaperPath = BackPictureManager.resolveWallpaperPath(fragment
                    .getActivity(), fragment.draft.getAddress(), 0);
            BackPictureManager.applyLinearBackground(fragment.getActivity(), fragment.rootLayout, i, j,
                    fragment.wallpaperPath);
        }
        // The title bar keeps its default background only for the default wallpaper or no
        // wallpaper at all.
        if (!"resource_default_1".equals(fragment.wallpaperPath) && !TextUtils.isEmpty(fragment.wallpaperPath)) {
            fragment.titleLayout.setBackgroundColor(0);
            return;
        } else {
            fragment.titleLayout.setBackgroundColor(0xFF2D6FB5);
            return;
        }
    }
}
