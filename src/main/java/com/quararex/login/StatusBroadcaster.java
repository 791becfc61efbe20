/*
 * Sends login status commands as woa_login_status broadcasts and, on construction, registers an
 * exported receiver for woa_app_status. Each sendCommand also schedules the shared
 * StatusBroadcastTask, which later broadcasts woa_app_status itself. updateCommand only records
 * the command and data that the task logs.
 */
package com.quararex.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Timer;
import java.util.TimerTask;

public final class StatusBroadcaster {

  Context context;
  
  /**
   * Read by StatusBroadcastTask when it runs; while true, the delayed woa_app_status broadcast is
   * sent.
   */
  boolean sendEnabled = true;
  
  int command = -1;
  
  String data = null;

  /**
   * One task instance for the life of this object, bound to this broadcaster's fields.
   */
  private TimerTask sendTask = new StatusBroadcastTask(this);

  public StatusBroadcaster(Context context) {
    this.context = context;
    context.registerReceiver(new CommandReceiver(this, this),
        new IntentFilter("woa_app_status"), Context.RECEIVER_EXPORTED);
  }

  public final void sendCommand(int command, String data) {
    try {
      Intent i = new Intent();
      i.putExtra("key_command", command);
      i.putExtra("key_data", data);
      i.setAction("woa_login_status");
      context.sendBroadcast(i);
      Logger.debug("woa_app_status", "command:" + command + " ;data:" + data);
      new Timer().schedule(sendTask, 2000);
    } catch (Exception e) {
    }
  }

  public final void updateCommand(int command, String data) {
    Logger.debug("woa_app_status", "command : " + command);
    this.command = command;
    this.data = data;

  }
  
}
