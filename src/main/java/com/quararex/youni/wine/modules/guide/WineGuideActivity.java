/*
 * Gate that opens the main screen only once a stored DES key exists. Without a key it registers
 * for the ACTION_HAD_DES broadcast, shows a loading dialog and starts an async key fetch. The
 * broadcast or a cancel then finishes the activity if the key is still missing, or enters main.
 * enterMain marks setup done in preferences and launches the main screen, asking for an immediate
 * update when unread posts exist.
 */
package com.quararex.youni.wine.modules.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

public class WineGuideActivity extends FragmentActivity {
	private BroadcastReceiver receiver;
	LoadingDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (TextUtils.isEmpty(SecurityManager.getStoredDes())) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.quararex.youni.security.ACTION_HAD_DES".equals(intent
							.getAction())) {
						// Skips dismissing when the activity is already finishing.
						if (progressDialog != null && !isFinishing()) {
							progressDialog.dismiss();
						}
						// The broadcast can arrive without a key, which is treated as a network
						// error.
						if (TextUtils.isEmpty(SecurityManager.getStoredDes())) {
							Toast.makeText(context,
									R.string.update_network_error,
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							enterMain();
						}

					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.quararex.youni.security.ACTION_HAD_DES");
			registerReceiver(receiver, filter);
			
			progressDialog = new LoadingDialog(this);
			progressDialog.setMessage("身份验证中。。。");
			// Only back can cancel, which runs the same key check as the broadcast.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (TextUtils.isEmpty(SecurityManager.getStoredDes())) {
						finish();
					} else {
						enterMain();
					}
					
				}});
			progressDialog.show();
			// The fetch starts after the receiver is registered, so its broadcast cannot be
			// missed.
			SecurityManager.getInstance().asyncGetDes();
		} else {
			enterMain();
		}

	}
	
	final void enterMain() {
		SharedPreferences settings = getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("is_setup", true);
		// commit writes synchronously before the next activity starts.
		editor.commit();
		Intent intent = new Intent(this, WineMainActivity.class);
		// Stored as a string; a non-numeric value makes parseInt throw NumberFormatException.
		int unread = Integer.parseInt(AppContext.getPreference("wine_notification_unread_post_count", "0"));
		if (unread > 0) {
			intent.putExtra("UPDATE_IMMEDIATELY", true);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only when the key was missing at creation, so unregistering is
		// conditional.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

}
