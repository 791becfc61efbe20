/*
 * Click listener that opens GroupApplyDetailActivity for one group join request. The constructor
 * stores the request details: the pending flag, jid, name, sdid, message, JSON, phone, avatar and
 * apply text. onClick copies each of them into an Intent extra and starts the activity from the
 * outer item's context. Each click therefore shows the values bound when the listener was built,
 * not values read from the item later.
 */
package com.quararex.youni.mms.ui;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.activities.GroupApplyDetailActivity;

import org.json.JSONObject;

final class MessageListItem$12 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final int applyPending;
    private final String jid;
    private final String name;
    private final String sdid;
    private final MessageItem message;
    private final JSONObject json;
    private final String phone;
    private final String avatar;
    private final String applyText;

    MessageListItem$12(MessageListItem this$0, int applyPending,
                       String jid, String name, String sdid, MessageItem message, JSONObject json,
                       String phone, String avatar, String applyText) {
        super();
        this.this$0 = this$0;
        this.applyPending = applyPending;
        this.jid = jid;
        this.name = name;
        this.sdid = sdid;
        this.message = message;
        this.json = json;
        this.phone = phone;
        this.avatar = avatar;
        this.applyText = applyText;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this$0.context, GroupApplyDetailActivity.class);
        // The int flag becomes a boolean extra, and only the value 1 counts as pending, so 0, 2 or
        // any other value sends false.
        intent.putExtra("is_apply_pendding", applyPending == 1);
        intent.putExtra("jid", jid);
        intent.putExtra("name", name);
        intent.putExtra("sdid", sdid);
        // Only the message id is sent, not the MessageItem itself.
        intent.putExtra("msg_id", message.msgId);
        // The JSON object travels as its string form, so json must be non-null when the click
        // happens.
        intent.putExtra("json", json.toString());
        intent.putExtra("arg_phone", phone);
        intent.putExtra("arg_avatar", avatar);
        intent.putExtra("arg_apply_text", applyText);
        this$0.context.startActivity(intent);
    }
}
