package com.quararex.youni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for wallpaper-change broadcasts that refreshes the settings thumbnail.
 */
final class SettingsUiActivity$1 extends BroadcastReceiver {

   final SettingsUiActivity activity;

   SettingsUiActivity$1(SettingsUiActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      if("com.quararex.youni.action_wallpaper_changed".equals(intent.getAction())) {
         String number = intent.getStringExtra("number");
         // Only changes to the default wallpaper matter here; broadcasts for other numbers are
         // ignored, and a missing extra is treated as no match.
         if(number != null && number.equals("default_wallpaper")) {
            this.activity.refreshThumbnail();
         }
      }

   }
}
