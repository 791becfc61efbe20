/*
 * Models a clickable, presence-style news notice that appears as one text row with an arrow in the
 * message list. It is filled either from an incoming XMessage or, through fromJson, from the JSON
 * that toJson writes, and both use the same keys. renderView reveals the presence layout inside
 * the list item and shows content, falling back to the message body. onClick passes packageUrl to
 * LinkRouter, and putValues files the row under channelId.
 */
package com.quararex.youni.news;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.messageitem.ClickableItem;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.news.link.LinkRouter;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewsPresenceMessage implements ClickableItem, ChatItem {
    private String messageId;
    private String subject;
    private String content;
    private long sendTime;
    private long showTime;
    private long expireTime;
    private int dtype;
    private String enclosureUrl;
    private String packageUrl;

    public long recvDate;
    public String title;
    private String channelId;
    private String channelName;
    private String code;
    /**
     * Parsed from the optional vocie_type attribute; it stays 0 when the attribute is absent and
     * is exposed through getVoiceType.
     */
    private int voiceType;

    @Override
    public final String getText() {
        // Returns content, which the XMessage constructor fills from the description attribute,
        // not from the subject.
        return content;
    }

    @Override
    public final JSONObject toJson() {
        // The JSONObject constructor does not throw, so if a put fails the partly filled object is
        // still returned.
        JSONObject json = null;
        try {
            json = new JSONObject();
            // The mt value is written but not read back by fromJson.
            json.put("mt", 26);
            json.put("code", code);
            json.put("id", messageId);
            json.put("subject", subject);
            json.put("content", content);
            json.put("sendTime", sendTime);
            json.put("showTime", showTime);
            json.put("expireTime", expireTime);
            json.put("dtype", dtype);
            json.put("enclosureUrl", enclosureUrl);
            json.put("channelName", channelName);
            json.put("packageUrl", packageUrl);
            json.put("title", title);
            json.put("recv_date", recvDate);
            json.put("channelId", channelId);
            // The key is spelled "vocie_type" in toJson, fromJson and the constructor, so renaming it
            // breaks reading stored values.
            json.put("vocie_type", voiceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public final void fromJson(JSONObject json) {
        // Missing keys fall back to empty strings and zeros through the opt getters. Unlike
        // NewsMessage, recvDate is overwritten from the JSON every time.
        code = json.optString("code");
        messageId = json.optString("id");
        subject = json.optString("subject");
        content = json.optString("content");
        sendTime = json.optLong("sendTime");
        showTime = json.optLong("showTime");
        expireTime = json.optLong("expireTime");
        dtype = json.optInt("dtype");
        enclosureUrl = json.optString("enclosureUrl");
        channelName = json.optString("channelName");
        packageUrl = json.optString("packageUrl");
        title = json.optString("title");
        recvDate = json.optLong("recv_date");
        channelId = json.optString("channelId");
        voiceType = json.optInt("vocie_type");
    }

    @Override
    public final boolean isSendable() {
        return true;
    }

    public NewsPresenceMessage(XMessage message) {
        super();

        this.messageId = message.getValue("id");
        this.subject = message.getSubject();
        this.content = message.getValue("description");
        // Overwritten later by the channelId attribute, so getFrom() only remains when that
        // attribute is missing or empty.
        this.channelId = message.getFrom();
        this.code = message.getValue("code");

        // An empty time becomes 0, while a non-numeric time throws NumberFormatException out of
        // the constructor.
        String sendTime_String = message.getSendTime();
        if (!TextUtils.isEmpty(sendTime_String)) {
            sendTime = Long.parseLong(sendTime_String);
        } else {
            sendTime = 0;
        }

        String showTime_String = message.getShowTime();
        if (!TextUtils.isEmpty(showTime_String)) {
            showTime = Long.parseLong(showTime_String);
        } else {
            showTime = 0;
        }
        String expire_String = message.getExpireTime();
        if (!TextUtils.isEmpty(expire_String)) {
            expireTime = Long.parseLong(expire_String);
        } else {
            expireTime = 0;
        }
        // dtype has no empty check, so a missing or non-numeric value throws from
        // Integer.parseInt.
        dtype = Integer.parseInt(message.getValue("dtype"));
        enclosureUrl = message.getValue("enclosureUrl");
        channelName = message.getValue("channelName");
        packageUrl = message.getValue("packageUrl");
        title = message.getValue("title");
        // The receive time is the local clock when the message is built, not a value from the
        // message.
        recvDate = System.currentTimeMillis();
        String channelId_String = message.getValue("channelId");
        if (!TextUtils.isEmpty(channelId_String)) {
            channelId = channelId_String;
        }

        String voiceType_String = message.getValue("vocie_type");
        if(!TextUtils.isEmpty(voiceType_String)) {
            voiceType = Integer.parseInt(voiceType_String);
        }
    }

    /**
     * Leaves every field at its default, to be filled through fromJson.
     */
    public NewsPresenceMessage() {
    }

    @Override
    public final View renderView(MessageListItem container, MessageItem msgItem, AvatarLoader cp) {
        // The outer presence view may be absent and is shown only if found, while
        // presence_inflated and its arrow are used directly and must exist in the container.
        View viewById = container.findViewById(R.id.msg_list_item_presence);
        if (viewById != null) {
            viewById.setVisibility(View.VISIBLE);
        }
        View viewById2 = container.findViewById(R.id.presence_inflated);
        viewById2.setVisibility(View.VISIBLE);
        viewById2.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        TextView textView = (TextView) viewById2.findViewById(R.id.message_presence_text);
        // An empty content, such as one parsed from JSON without that key, falls back to the list
        // item's body.
        if (TextUtils.isEmpty(content))
            textView.setText(msgItem.getBody());
        else
            textView.setText(content);
        // Returning true consumes the long press once the context menu is shown.
        viewById2.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public final boolean onLongClick(View paramView) {
                paramView.showContextMenu();
                // Returning true consumes the long click after the context menu opens.
                return true;
            }
        });
        // Returns the inner presence view, not the outer container.
        return viewById2;
    }

    @Override
    public final void putValues(ContentValues sv) {
        // Sets only the address column, from channelId, which holds the channelId attribute or
        // else the sender address.
        sv.put("address", channelId);
    }

    @Override
    public final void onClick(View v, Handler handler) {
        // Opens packageUrl with the tapped view's context; the Handler is not used.
        LinkRouter.openLink(v.getContext(), packageUrl);
    }

    public final int getVoiceType() {
        return voiceType;
    }
}
