package com.elbebex.wifilocating.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.elbebex.wifilocating.sdk.ui.dialog.AlertDialogBuilder;
import com.elbebex.wifilocating.sdk.util.ResourceUtil;

public class DialogActivity extends Activity {

	@Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // A missing extra gives 0, so a bare launch still shows the hotspot tip dialog; only -1
  // suppresses it.
  int dialogId = getIntent().getIntExtra("extra_dialog_id", 0);
  if (-1 != dialogId) {
   showDialog(dialogId);
  }
 }

 @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
  switch (id) {
  case 0:
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
   builder.setIcon(ResourceUtil.getDrawableId(getApplicationContext(), "icon"))//
    .setTitle(ResourceUtil.getStringId(getApplicationContext(), "app_name"))//
    .setMessage(ResourceUtil.getStringId(getApplicationContext(), "manage_hotspot_tip_content"))//
    .setPositiveButton(ResourceUtil.getStringId(getApplicationContext(), "confirm"),//
						        new ConfirmClickListener(this))//
      .setNegativeButton(ResourceUtil.getStringId(getApplicationContext(), "no_need_wifi_master_key"),//
						        new DeclineClickListener(this)).setOnCancelListener(new DialogCancelListener(this));
   dialog = builder.create();
   break;
  // Any id other than 0 yields no dialog and closes the activity, so nothing is left on screen.
  default:
   finish();
  }
  return dialog;
	}
}
