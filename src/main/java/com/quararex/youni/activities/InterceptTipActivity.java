/*
 * Shows a system-alert dialog asking whether to make this app the default SMS app, after calling
 * ActivityStack.finishAll. Accepting stores the preference, broadcasts the change, inserts the
 * "krobot_msg" text as a message on a worker thread, and opens the main screen at index 0.
 * Declining, by the negative button or the back key, broadcasts a request to start the system SMS
 * app. Each choice finishes this activity and logs an event named for the choice.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.messageitem.SimpleTextMessage;
import com.quararex.youni.stats.EventLogger;

public class InterceptTipActivity extends Activity {
	private static final String TAG = InterceptTipActivity.class.getSimpleName();
	private String message;
	String krobotMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.finishAll();
		message = getIntent().getStringExtra("msg");
		krobotMessage = getIntent().getStringExtra("krobot_msg");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.intercept_tip_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.intercept_tip_left_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 将有你短信直接设置成默认短信
						AppContext.putPreference("set_youni_as_default_sms", "1");
						// Other parts of the app that listen for this action can pick up the new
						// default setting.
						Intent intentBroadcast = new Intent(
								"action_update_default_open_with_youni");
						sendBroadcast(intentBroadcast);
						// Message insertion runs off the UI thread; finishing and starting the
						// main screen do not wait for it.
						new Thread(){
							@Override
							public void run() {
								NotificationHelper.insertMessage(InterceptTipActivity.this,new SimpleTextMessage(krobotMessage));
							}
						}.start();
						finish();
						Intent intent = new Intent(InterceptTipActivity.this,
								YouniActivity.class);
						intent.putExtra("param_youni_index", 0);
						// With SINGLE_TOP, an existing main screen already at the top receives the
						// intent through onNewIntent instead of a new instance being created.
						intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						EventLogger
								.trackEvent(InterceptTipActivity.this,"intercept_dlg_yes",null);
					}
				});
		builder.setNegativeButton(R.string.intercept_tip_right_btn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(
								"action_start_system_sms");
						sendBroadcast(intent);
						finish();
						EventLogger
								.trackEvent(InterceptTipActivity.this,"intercept_dlg_no",null);
					}
				});
		Dialog dialog = builder.create();
		// A system-alert window type lets the dialog show as a system window instead of one
		// attached to an activity window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				int action = event.getAction();
				// Only key-up events are handled; key-down events fall through to false and get
				// default handling.
				if (action == KeyEvent.ACTION_UP) {
					int virtualKey = event.getKeyCode();
					switch (virtualKey) {
					case KeyEvent.KEYCODE_HOME:
					case KeyEvent.KEYCODE_SEARCH:
						// Home and search are consumed here and have no effect.
						return true;
					// Back acts like the negative button, sending the same broadcast and logging
					// the same event.
					case KeyEvent.KEYCODE_BACK:
						Intent intent = new Intent(
								"action_start_system_sms");
						sendBroadcast(intent);
						finish();
						EventLogger
								.trackEvent(InterceptTipActivity.this,"intercept_dlg_no",null);
						return true;
					}
				}
				return false;
			}
		});

		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
