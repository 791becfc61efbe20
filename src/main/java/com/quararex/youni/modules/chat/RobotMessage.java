/*
 * A chat item that wraps a sender address and a JSON payload. It cannot be sent, renders no view
 * of its own and ignores fromJson. When it is stored, it writes a fixed address and an unread
 * flag.
 */
package com.quararex.youni.modules.chat;

import android.content.ContentValues;
import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class RobotMessage implements ChatItem {

    private String address;
    private JSONObject payload;

    public RobotMessage(String from, JSONObject json) {
        this.address = from;
        this.payload = json;
    }

    @Override
    public final String getText() {
        // The text shown for this item is the sender address passed to the constructor.
        return address;
    }

    @Override
    public final JSONObject toJson() {
        try {
            // This writes "mt" into the stored payload object itself, so every call returns the
            // same, modified instance.
            payload.put("mt", 14);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public final void fromJson(JSONObject json) {
    }

    @Override
    public final boolean isSendable() {
        return false;
    }

    @Override
    public final View renderView(MessageListItem parent, MessageItem msgItem,
            AvatarLoader response) {
        return null;
    }

    @Override
    public final void putValues(ContentValues values) {
        // The fixed address is stored, not the address field, and read is 0.
        values.put("address", "krobot_001");
        values.put("read", 0);
    }

}
