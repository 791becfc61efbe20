package com.quararex.youni.chat;

import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.modules.ChatBgRelativeLayout;
import com.quararex.youni.modules.backpicture.BackPictureManager;

final class GroupChatFragment$3 implements ChatBgRelativeLayout.SizeChangeListener {
    final GroupChatFragment fragment;

    GroupChatFragment$3(GroupChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onSizeChanged(boolean sizeChanged, int i, int j) {
        if(sizeChanged) {
            // The wallpaper is resolved and applied once, on the first size change, since it needs
            // the real layout size.
            if(fragment.needsBackground) {
                fragment.needsBackground = false;
                fragment.wallpaperPath = BackPictureManager.resolveWallpaperPath(fragment.getActivity(), fragment.messageObject.getAddressKey(), 0);
                BackPictureManager.applyRelativeBackground(fragment.getActivity(), fragment.backgroundLayout, i, j, fragment.wallpaperPath);
            }
                    // The bottom bar is hidden over a custom wallpaper and shown over the default
                    // one or none.
                    if(!"resource_default_1".equals(fragment.wallpaperPath) && !TextUtils.isEmpty(fragment.wallpaperPath))
                        fragment.bottomBar.setVisibility(View.INVISIBLE);
                    else
                        fragment.bottomBar.setVisibility(View.VISIBLE);
                
            }
    }
}
