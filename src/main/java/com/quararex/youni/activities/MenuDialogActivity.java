/*
 * A small menu screen, opened by start with type 1, that offers sync, logout and cancel for the
 * web session. A missing intent or any type other than 1 closes it at once. Sync starts
 * WebSyncManager's service and closes. Logout shows a progress dialog, asks ServiceProxy.isActive
 * on a worker thread and sends the answer to the handler, which shows a success or failure toast
 * and closes. The screen registers with ActivityStack in onStart, unregisters in onDestroy, and
 * opens and closes without transition animations.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.network.ServiceProxy;

public class MenuDialogActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Assigned only once it equals 1, before any click listener is set, so the type checks in
	 * onClick always pass.
	 */
	private int type;
	private TextView menuItem1, menuItem2;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_dialog);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// A missing extra defaults to 0, which the next check rejects.
		int _type = intent.getIntExtra("type", 0);
		if (_type != 1) {
			finish();
			return;
		}
		type = _type;
		menuItem1 = (TextView) findViewById(R.id.menu1);
		menuItem1.setOnClickListener(this);
		menuItem2 = (TextView) findViewById(R.id.menu2);
		menuItem2.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		if (type == 1) {
			menuItem1.setText(getString(R.string.webyouni_online_menu_sync_message));
			menuItem2.setText(getString(R.string.webyouni_online_menu_quit));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		if (viewID == R.id.menu1) {
			if (type == 1) {
				WebSyncManager.startSyncService(MenuDialogActivity.this, true);
			}
			finish();
		} else if (viewID == R.id.menu2) {
			if (type == 1) {
				// The dialog is created once and reused on later taps; only its message is set
				// again each time.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setCancelable(false);
				}
				progressDialog.setMessage(getString(R.string.webyouni_logouting_message));
				progressDialog.show();
				new Thread() {
					@Override
					public void run() {
						ServiceProxy networkApi = ((AppContext)getApplicationContext()).getNetworkApi();
						// A null proxy counts as failure. The result travels in arg1 as 1 for
						// success and 0 otherwise.
						boolean success = networkApi != null ? networkApi.isActive() : false;
						Message msg = handler.obtainMessage();
						msg.arg1 = success ? 1 : 0;
						msg.sendToTarget();
					}
				}.start();
			}
		} else if (viewID == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Created while the activity is built on the main thread, so it is bound to the main looper
	 * and may update views and dialogs.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Acts only while the progress dialog is still showing; a message arriving otherwise
			// is ignored. Either outcome closes the screen after its toast.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (msg.arg1 == 1) {
					Toast.makeText(MenuDialogActivity.this, R.string.webyouni_logout_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(MenuDialogActivity.this, R.string.webyouni_logout_fail, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	};
	
	@Override
	public void finish() {
		super.finish();
		// No transition animation on closing. This matches start, which opens the screen without
		// one.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Opens the menu with type 1, the only type onCreate accepts, and suppresses the opening
	 * animation.
	 */
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, MenuDialogActivity.class);
		intent.putExtra("type", 1);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}
}
