/*
 * Timer task that StatusBroadcaster.sendCommand schedules for two seconds later. When it runs, it
 * broadcasts an empty woa_app_status intent through the owner's context if the owner's sendEnabled
 * flag is still set, and logs the owner's command and data.
 */
package com.quararex.login;

import android.content.Intent;

import java.util.TimerTask;

final class StatusBroadcastTask extends TimerTask {
  
  final StatusBroadcaster owner;

  StatusBroadcastTask(StatusBroadcaster broadcaster) {
    owner = broadcaster;
  }

  @Override
  public final void run() {
    Logger.debug("woa_app_status", "isSendBroadcast : " + this.owner.sendEnabled
        + " sendBroadcast : " + this.owner.data);
    if (this.owner.sendEnabled) {
      Intent intent = new Intent();
      intent.setAction("woa_app_status");
      this.owner.context.sendBroadcast(intent);
      Logger.debug("woa_app_status", "command : " + this.owner.command
          + " sendBroadcast : " + this.owner.data);
    }
  }
  
}
