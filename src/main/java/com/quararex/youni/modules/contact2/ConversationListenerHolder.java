/*
 * Holds the MessageSender given at construction and a Listener that can be set or replaced later;
 * the Listener interface declares no methods.
 */
package com.quararex.youni.modules.contact2;

import com.quararex.youni.data.MessageSender;

public final class ConversationListenerHolder
{

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public ConversationListenerHolder(MessageSender messagesender)
    {
        client = messagesender;
    }

    private MessageSender client;
    private Listener listener;

    // ===============================================================
    // = Conversation listener
    //
    public static interface Listener
    {
    }
}
