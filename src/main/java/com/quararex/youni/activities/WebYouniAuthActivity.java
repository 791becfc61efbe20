package com.quararex.youni.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.WebSyncManager;

/**
 * Asks whether the web login that is waiting ("ticket", shown with its code "vcode") may go on.
 * The answer goes to the login server; an accepted login marks the web client logged in.
 */
public class WebYouniAuthActivity extends Activity implements View.OnClickListener {
	private String ticket;
	private String vcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_youni_auth);
		ticket = getIntent().getStringExtra("ticket");
		vcode = getIntent().getStringExtra("vcode");
		((TextView) findViewById(R.id.vcode)).setText(vcode);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int state = v.getId() == R.id.btn_ok ? 1 : 0;
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return WebSyncManager.webLogin(getApplicationContext(), ticket, vcode, state);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (state == 1) {
					if (result == 1) {
						WebSyncManager.markLoggedIn(getApplicationContext());
						Toast.makeText(getApplicationContext(), R.string.web_login_accepted, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.web_login_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
		finish();
	}
}
