/*
 * Marker type for group chat items; it adds nothing to ChatItem.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.messageitem.ChatItem;

public interface GroupMessage extends ChatItem {
}
