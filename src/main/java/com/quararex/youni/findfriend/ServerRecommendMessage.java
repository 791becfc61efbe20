/*
 * Adds a static lookup of the localized server-recommendation title to FriendRecommendMessage,
 * plus a protected no-argument constructor.
 */
package com.quararex.youni.findfriend;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

public final class ServerRecommendMessage extends FriendRecommendMessage
{
  public static String getServerRecommendTitle()
  {
    return AppContext.getInstance().getString(R.string.server_recommend_title);
  }

  protected ServerRecommendMessage()
  {
    super(null);
  }
}
