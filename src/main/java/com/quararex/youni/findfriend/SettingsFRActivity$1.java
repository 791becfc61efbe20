package com.quararex.youni.findfriend;

import android.text.TextUtils;

import com.quararex.youni.modules.archive.ArchiveHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the recommend sync when leaving the screen and stores the mutual count the server returns.
 */
final class SettingsFRActivity$1 extends Thread {
   final SettingsFRActivity owner;
   private final int recommend;

   SettingsFRActivity$1(SettingsFRActivity owner, int value) {
      this.owner = owner;
      this.recommend = value;
   }

   public void run() {
      long timestamp = System.currentTimeMillis() / 1000L;
      String jsonStr = this.owner.syncSettingsRemote(owner, timestamp, recommend);
      if (!TextUtils.isEmpty(jsonStr)) {
         try {
            JSONObject settings = new JSONObject(jsonStr);
            jsonStr = settings.getString("result");
            if (jsonStr != null) {
                settings = new JSONObject(jsonStr);
                // Unlike the first fetch, a negative server value is stored unclamped here, so the
                // next visit would fetch again.
                owner.mutualCount = settings.getInt("mutual_count");
                ArchiveHelper.putIntPref(owner, "pref_mutual_friends_count_exchanged_card", this.owner.mutualCount);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }
}
