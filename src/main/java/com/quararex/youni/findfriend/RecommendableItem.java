/*
 * Marks chat items that carry friend recommendations; it declares no members of its own.
 */
package com.quararex.youni.findfriend;

import com.quararex.youni.messageitem.ChatItem;

public abstract interface RecommendableItem extends ChatItem
{
}
