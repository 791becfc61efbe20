/*
 * Shows whether the user's web session is online and lets the user go back, log out or open the
 * sync settings. onCreate registers a StatusChangeReceiver and paints the state from a status read
 * on the main thread. It then starts an AsyncTask that reads the status again with the flag set
 * and repaints. A logout click shows a modal progress dialog and starts a LogoutThread, whose
 * result comes back through logoutHandler on the main thread. onDestroy unregisters the receiver
 * and cancels the task.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.network.StatusManager;
import com.quararex.youni.stats.EventLogger;

public class WebYouniLoginActivity extends Activity implements View.OnClickListener {
	private Button backButton;
	private TextView logoutText;
	private ImageView statusImage;
	private Button settingsButton;
	private AsyncTask<String, Integer, Integer> loadTask;
	private ProgressDialog progressDialog;
	private BroadcastReceiver statusReceiver;
	/**
	 * Set to true once any instance has run onCreate; nothing in this class resets it.
	 */
	public static boolean loaded;

	static {
		loaded = false;
	}

	public WebYouniLoginActivity() {
		super();
		loadTask = null;
		progressDialog = null;
		statusReceiver = null;
	}
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_youni_login);

		backButton = (Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
	    logoutText = (TextView)findViewById(R.id.btn);
	    logoutText.setOnClickListener(this);
	    statusImage = (ImageView)findViewById(R.id.picIv);
	    settingsButton = (Button)findViewById(R.id.setBtn);
	    settingsButton.setOnClickListener(this);
	    
		// Registered here and unregistered in onDestroy, so the receiver stays active for the
		// whole life of the activity, not just while it is visible.
		statusReceiver = new StatusChangeReceiver(this);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.quararex.youni.Action_self_status_change");
		intentfilter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
		registerReceiver(statusReceiver, intentfilter);


    	// The first paint uses the read with the flag off; the AsyncTask below repeats the read
    	// with the flag on, and onPostExecute repaints on the main thread.
    	updateLoginState(UserStatusUtils.getCurrentUserStatus(this, false));
        loadTask = new AsyncTask<String, Integer, Integer>() {
    		@Override
    		protected Integer doInBackground(String... params) {
    			return UserStatusUtils.getCurrentUserStatus(WebYouniLoginActivity.this, true);
    		}
    		@Override
            protected final void onPostExecute(final Integer status) {
    			updateLoginState(status);
    		}
    	};
    	loadTask.execute();
    	loaded = true;
    }

    /**
     * If StatusManager reports the web session online, the second picture and the logout link are
     * shown. Any other status shows the first picture and hides the link with GONE, so the link
     * takes no layout space.
     */
    final void updateLoginState(final int status) {
		if (StatusManager.isWebOnline(status)) {
			statusImage.setImageResource(R.drawable.webyouni_pic_2);
			logoutText.setVisibility(View.VISIBLE);
		} else {
			statusImage.setImageResource(R.drawable.webyouni_pic_1);
			logoutText.setVisibility(View.GONE);
		}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.quararex.youni.ActivityStack.registerActivity(this);
    }

    @Override
    protected void onStop() {
       super.onStop();
    }

    @Override
    protected void onDestroy() {
	    super.onDestroy();
		com.quararex.youni.ActivityStack.unregisterActivity(this);
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
		}
		// Cancelled tasks never run onPostExecute, so the late repaint cannot reach this destroyed
		// activity; cancel(true) also interrupts doInBackground if it is running.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
    }

	@Override
	public void onClick(final View v) {
		if (v == backButton) {
			finish();
			return;
		}
		if (v == logoutText) {
			// The dialog is created once and reused; setCancelable(false) stops the back key from
			// dismissing it, so it stays until logoutHandler closes it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(getString(R.string.webyouni_logouting_message));
			progressDialog.show();
			new LogoutThread(this).start();
            EventLogger.logEvent(getApplicationContext(), "", null);
			return;
		}
		if (v == settingsButton) {
			startActivity(new Intent(this, WebYouniSettingActivity.class));
			return;
		}
	}
	
	/**
	 * Built while the activity is being constructed on the main thread, so handleMessage runs
	 * there; LogoutThread only fills arg1 and sends.
	 */
	Handler logoutHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			
			// A result that arrives after the dialog is gone or while the activity is finishing is
			// ignored; otherwise either value of arg1 shows its toast and then closes the
			// activity.
			if (progressDialog != null && 
				progressDialog.isShowing() &&
				!isFinishing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				if (msg.arg1 == 1) {
					Toast.makeText(WebYouniLoginActivity.this, R.string.webyouni_logout_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(WebYouniLoginActivity.this, R.string.webyouni_logout_fail, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};

}
