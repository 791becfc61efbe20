/*
 * Click listener that approves a member's group request and then switches the row from the agree
 * button to an agreed label. The button and status view are captured at construction, so the
 * nested runnable updates the exact views that were bound for this message. It does not update the
 * row that happens to hold them later.
 */
package com.quararex.youni.mms.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.youni.groupchat.GroupChatActions;

import org.json.JSONObject;

final class MessageListItem$35 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final String jid;
    private final String sdid;
    private final MessageItem message;
    private final JSONObject json;
    private final Button agreeButton;
    private final TextView statusView;

    MessageListItem$35(MessageListItem this$0, String jid,
                       String sdid, MessageItem message, JSONObject json, Button agreeButton, TextView statusView) {
        super();
        this.this$0 = this$0;
        this.jid = jid;
        this.sdid = sdid;
        this.message = message;
        this.json = json;
        this.agreeButton = agreeButton;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View arg0) {
        // A new callback runnable is built on every click and passed first. The rest matches the
        // owner-approval call: context, jid, sdid, message id and the JSON as text.
        GroupChatActions.agreeMemberWithCallback(
                new MessageListItem$35$1(this, agreeButton, statusView),
                this$0.context, jid, sdid, message.msgId, json.toString());
    }
}
