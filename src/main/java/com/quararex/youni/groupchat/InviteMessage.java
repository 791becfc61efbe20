/*
 * Represents a notice that a member was invited into a group room. It is built from XMessage
 * properties, shown as text through a string resource, and serialized to JSON with type 2 and
 * status 1. When the message carries no member name, the constructor looks one up by phone through
 * RoomManager.findContact.
 */
package com.quararex.youni.groupchat;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.XMessage;

import org.json.JSONObject;

public final class InviteMessage implements GroupMessage {
    private String memberPhone;
    private String memberName;
    private String memberAvatar;
    private String roomJid;
    private String roomName;
    private String roomAvatar;

    public InviteMessage(XMessage message) {
        this.memberPhone = message.props.get("memberPhone");
        this.memberName = message.props.get("memberName");
        this.memberAvatar = message.props.get("memberAvatar");
        this.roomJid = message.props.get("roomJID");
        this.roomName = message.props.get("roomName");
        this.roomAvatar = message.props.get("roomAvatar");

        // TextUtils.isEmpty covers both a null and an empty name; the looked-up contact's getName
        // replaces it.
        if (TextUtils.isEmpty(this.memberName)) {
            this.memberName = RoomManager.findContact(memberPhone).getName();
        }
    }

    @Override
    public final String getText() {
        // The member name is formatted into group_robot_invite_msg, so a name filled in by the
        // constructor also appears in this text.
        return AppContext.getInstance().getString(R.string.group_robot_invite_msg, this.memberName);
    }

    /**
     * putOpt skips null fields; a failure is printed, and the partly filled object is still
     * returned.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 2);
            json.put("status", 1);
            json.putOpt("memberPhone", this.memberPhone);
            json.putOpt("memberName", this.memberName);
            json.putOpt("memberAvatar", this.memberAvatar);
            json.putOpt("roomJID", this.roomJid);
            json.putOpt("roomName", this.roomName);
            json.putOpt("roomAvatar", this.roomAvatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final boolean isSendable() {
        return true;
    }

    @Override
    public final void fromJson(JSONObject obj) {

    }

    @Override
    public final void putValues(ContentValues values) {

    }

    @Override
    public final View renderView(MessageListItem parent,
                                 MessageItem msg, AvatarLoader avatarLoader) {
        return null;
    }
}
