/*
 * Click listener that opens MucRoomCardActivity for one room. It passes the room jid, a status,
 * the message id, the request JSON as text and a phone number, all captured when the listener was
 * built. Only these constructor values vary between listeners, because the other extras are fixed.
 */
package com.quararex.youni.mms.ui;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.modules.muc.MucRoomCardActivity;

import org.json.JSONObject;

final class MessageListItem$31 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final String roomJid;
    private final int status;
    private final MessageItem message;
    private final JSONObject json;
    private final String phone;

    MessageListItem$31(
            MessageListItem this$0,
            String roomJid,
            int status,
            MessageItem message,
            JSONObject json,
            String phone) {
        super();
        this.this$0 = this$0;
        this.roomJid = roomJid;
        this.status = status;
        this.message = message;
        this.json = json;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this$0.context, MucRoomCardActivity.class);
        intent.putExtra("room_jid", roomJid);
        // room_assist_in is always true here, and agree_type below is always 1.
        intent.putExtra("room_assist_in", true);
        intent.putExtra("status", status);
        // The message id key is msgId, not the msg_id key used by the group apply listener, so the
        // receiving activity must read this spelling.
        intent.putExtra("msgId", message.msgId);
        // json must be non-null, because its string form is taken on every click.
        intent.putExtra("json", json.toString());
        intent.putExtra("agree_type", 1);
        intent.putExtra("arg_phone", phone);
        this$0.context.startActivity(intent);
    }
}
