/*
 * Represents a request to join a group room. It is built from the string properties of an incoming
 * XMessage and serialized back to JSON. The constructor copies eight properties into fields,
 * getText exposes the applicant's text, and toJson writes them all out with a type of 1 and a
 * status of 1.
 */
package com.quararex.youni.groupchat;

import android.content.ContentValues;
import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.network.XMessage;

import org.json.JSONObject;

public final class ApplyJoinMessage implements GroupMessage {
    private String userPhone;
    private String username;
    private String userAvatar;
    private String roomJid;
    private String applyText;
    private String userSdid;
    private String roomName;
    private String roomAvatar;

    /**
     * Each field takes the property stored under the matching key as given; the room id key is
     * spelled roomJID.
     */
    public ApplyJoinMessage(XMessage message) {
        this.userPhone = message.props.get("userPhone");
        this.username = message.props.get("username");
        this.userAvatar = message.props.get("userAvatar");
        this.roomJid = message.props.get("roomJID");
        this.applyText = message.props.get("applyText");
        this.userSdid = message.props.get("userSdid");
        this.roomName = message.props.get("roomName");
        this.roomAvatar = message.props.get("roomAvatar");
    }

    @Override
    public final String getText() {
        return this.applyText;
    }

    /**
     * putOpt skips fields that are null, so the output carries only the keys the source message
     * had values for. A failure while filling is printed, and the partly filled object is still
     * returned.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 1);
            // Status starts at 1; GroupChatActions writes status 0 into a stored subject once an
            // agree call succeeds.
            json.put("status", 1);
            json.putOpt("userPhone", this.userPhone);
            json.putOpt("username", this.username);
            json.putOpt("userAvatar", this.userAvatar);
            json.putOpt("roomJID", this.roomJid);
            json.putOpt("applyText", this.applyText);
            json.putOpt("userSdid", this.userSdid);
            json.putOpt("roomName", this.roomName);
            json.putOpt("roomAvatar", this.roomAvatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final void fromJson(JSONObject obj) {

    }

    @Override
    public final boolean isSendable() {
        return true;
    }

    @Override
    public final View renderView(MessageListItem parent,
                                 MessageItem msg, AvatarLoader avatarLoader) {
        return null;
    }

    @Override
    public final void putValues(ContentValues values) {

    }
}
