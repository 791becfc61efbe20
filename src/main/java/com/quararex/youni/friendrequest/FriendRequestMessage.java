/*
 * Marker interface for friend-request messages, adding nothing to RecommendableItem.
 */
package com.quararex.youni.friendrequest;

import com.quararex.youni.findfriend.RecommendableItem;

public interface FriendRequestMessage extends RecommendableItem {
}
