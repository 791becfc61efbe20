/*
 * Contract for message-list entries: each one says whether it can be sent, converts to and from
 * JSON, gives its display text, renders itself into a list row and adds its columns to
 * ContentValues before storage.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONObject;

public abstract interface ChatItem
{
  public abstract boolean isSendable();

  public abstract JSONObject toJson();

  public abstract String getText();

  public abstract View renderView(MessageListItem paramMessageListItem, MessageItem paramMessageItem, AvatarLoader paramAvatarLoader);

  public abstract void putValues(ContentValues paramContentValues);

  public abstract void fromJson(JSONObject paramJSONObject);
}
