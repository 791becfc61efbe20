/*
 * Starts SpriteService whenever this receiver gets a broadcast, unless the IS_SHOWING flag in the
 * sprite settings preferences is false; a missing flag counts as showing.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.modules.sprite.setting.SpriteSettings;

public class SpriteAutoStartupBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    boolean isShowing = SpriteSettings.getSettingsPrefs(context).getBoolean(
        "IS_SHOWING", true);
    if (isShowing) {
      context.startService(new Intent(context, SpriteService.class));
    }
  }
}
