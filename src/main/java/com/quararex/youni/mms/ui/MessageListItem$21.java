/*
 * Click listener that approves a member's group request as owner, passing the group jid, sdid,
 * message id and request JSON captured at construction to GroupChatActions.
 */
package com.quararex.youni.mms.ui;

import android.view.View;

import com.quararex.youni.groupchat.GroupChatActions;

import org.json.JSONObject;

final class MessageListItem$21 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final String jid;
    private final String sdid;
    private final MessageItem message;
    private final JSONObject json;

    MessageListItem$21(MessageListItem this$0, String jid, String sdid, MessageItem message, JSONObject json) {
        super();
        this.this$0 = this$0;
        this.jid = jid;
        this.sdid = sdid;
        this.message = message;
        this.json = json;
    }

    @Override
    public void onClick(View v) {
        // No view is changed here. The agree listener in MessageListItem$35 updates its button
        // through a callback, but this one does not.
        GroupChatActions.ownerAgreeMember(this$0.context, jid, sdid, message.msgId, json.toString());
    }
}
