package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Help settings screen with the remote help switch.
 */
public class SettingsHelpActivity extends Activity {
	
	private View remoteHelpView;
	private CheckBox helpCheckBox;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_help);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		remoteHelpView = findViewById(R.id.remoteHelpView);
		helpCheckBox = (CheckBox) findViewById(R.id.checkBox);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final long endTime = prefs.getLong("rt_end_time", 0L);
		final long curTime = System.currentTimeMillis();
		if (endTime <= curTime) {
			helpCheckBox.setChecked(false);
		} else {
			helpCheckBox.setChecked(true);
		}
		
		remoteHelpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // need to get minutes from network
				final long endTime = prefs.getLong("rt_end_time", 0L);
				final long curTime = System.currentTimeMillis();
				if (endTime <= curTime) {
					if (helpCheckBox.isChecked()) {
						helpCheckBox.setChecked(false);
						Toast.makeText(SettingsHelpActivity.this, R.string.remote_help_closed, Toast.LENGTH_SHORT).show();
					} else {
						ConnectivityManager connectivityManager = (ConnectivityManager)
							getSystemService(Context.CONNECTIVITY_SERVICE);			
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						if (networkInfo != null && networkInfo.isAvailable()) {
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(SettingsHelpActivity.this);
								progressDialog.setCancelable(false);
								progressDialog.setMessage(getString(R.string.remote_help_opening));
							}
							progressDialog.show();
							 new Thread() {
						            @Override
						            public void run() {
						                Context context = getApplicationContext();
						                int minutes = 0;
						                String responseStr = requestHelpStatus();
						                if (responseStr != null && responseStr.length() > 0) {
											try {
												JSONObject jsonObject = new JSONObject(responseStr);
												int resultCode = jsonObject.getInt("resultCode");
												if(resultCode == 1) {
													jsonObject = jsonObject.getJSONObject("result");
													if(jsonObject != null) {
														minutes = jsonObject.getInt("minutes");
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										boolean result = false;
										if(minutes > 0) {
											result = PreferenceManager.getDefaultSharedPreferences(context).
												edit().putLong("rt_end_time", 
												System.currentTimeMillis() + minutes * 60 * 1000).commit();
										}
										Message message = new Message();
										message.arg1 = result ? 1 : 0;
										message.what = 1;
										resultHandler.sendMessageDelayed(message, 1000);
						            }
						        }.start();
						} else {
							Toast.makeText(SettingsHelpActivity.this, 
									R.string.network_exception, Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					prefs.edit().remove("rt_end_time").commit();
					helpCheckBox.setChecked(false);
					Toast.makeText(SettingsHelpActivity.this, R.string.remote_help_closed, Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.tab_title);

		TopBackgroundManager.prepare();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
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
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityStack.registerActivity(this);
		
	}
	
	final String requestHelpStatus() {
		//timeout
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		
		//get client and set timeout
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = encodeField(telephonyManager.getDeviceId());
		String urlStr = "http://openlog.example/openlog/post.php?v=0.0.1";
		String rjson = null;

		urlStr += "&imei=" + deviceId;
		String phoneNumber = AccountUtils.getSelfPhoneNumber();
		if (phoneNumber != null &&!"".equals(phoneNumber)){
			urlStr += "&phone=" + encodeField(phoneNumber);
		}
		
        HttpGet httpGet = new HttpGet(HttpUtils.serverUrl(urlStr));	
        try {
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
            	rjson = readStream(httpResponse.getEntity().getContent());
			}
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return rjson;
	}
	private static String encodeField(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		try {
			return CryptoUtils.encode(CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), s.getBytes("utf-8")));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return "";
		}
	}

	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	Handler resultHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1) {
					helpCheckBox.setChecked(true);
					Toast.makeText(SettingsHelpActivity.this, 
							R.string.remote_help_opened, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingsHelpActivity.this, 
							R.string.remote_help_open_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
