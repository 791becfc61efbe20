/*
 * Contract for items that react to a tap, given the tapped view and a Handler.
 */
package com.quararex.youni.messageitem;

import android.os.Handler;
import android.view.View;

public abstract interface ClickableItem
{
  public abstract void onClick(View paramView, Handler paramHandler);
}
