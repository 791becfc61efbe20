package com.quararex.youni.modules.chat;

import android.widget.ListAdapter;

/**
 * Implemented by chat list hosts to expose selection and refresh handling to list items.
 */
public interface ChatListCallback {

    public String getSelectedAddress(long messageId);

    public boolean canDeleteSelectedItem(long theMessageId);

    public void addSelectedItem(int itemId);

    public ListAdapter getAdapter();

    public void onListRefresh();
    
    /**
     * initial tells the host whether the call happens during first setup.
     */
    public void hideBottomExtra(boolean initial);
    
    public boolean isFirstLoading();

    public void clearSelection();
}
