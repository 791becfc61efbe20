package com.quararex.youni.modules.chat;

import android.widget.ListAdapter;

/**
 * Implemented by chat list hosts to expose selection and refresh handling to list items.
 */
public interface ChatListCallback {

    public String getMessageProtocol(long messageId);

    public boolean isShowingThread(long threadId);

    public void deleteCheckedMessages(int box);

    public ListAdapter getListAdapter();

    public void closeMultiImageView();
    
    /**
     * sms tells the host whether the message goes out again as an SMS.
     */
    public void resendMessage(boolean sms);
    
    public boolean isBusy();

    public void deleteSelectedMessage();

    public boolean isSelectionMode();

    /**
     * Runs a command of a system message's button.
     */
    public void handleCommand(int command);
}
