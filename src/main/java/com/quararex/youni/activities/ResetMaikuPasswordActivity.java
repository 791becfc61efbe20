/*
 * A screen for setting a new account password, rate-limited through default preferences. On tap it
 * rejects the request if the last attempt was under 60 seconds ago, or if more than 10 attempts
 * have been recorded in the current 24-hour window. It then checks that the password is 6 to 10
 * ASCII letters and digits containing at least one of each. A valid request logs out, logs in
 * again to get a session ID and runs ChangePasswordTask with it, while the attempt counters are
 * updated right away, whatever the result turns out to be.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.login.ChangePasswordTask;
import com.quararex.login.StringUtils;
import com.quararex.login.LoginState;
import com.quararex.login2.LoginManager;
import com.quararex.login.callback.ErrorCallback;
import com.quararex.login.callback.LoginCallback;
import com.quararex.youni.R;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.AccountUtils;

public class ResetMaikuPasswordActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private View mainView;
	private EditText passwordInput;
	private TextView invalidHint;
	private TextView frequentHint;
	/**
	 * Shown while the login and password change run; it is dismissed on every error path and when
	 * errorCallback runs.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_maiku_password);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.modify_password).setOnClickListener(this);
		mainView = findViewById(R.id.reset_password_main);
		passwordInput = (EditText) findViewById(R.id.password_input);
		invalidHint = (TextView) findViewById(R.id.invailed_password);
		frequentHint = (TextView) findViewById(R.id.reset_password_frequently);

		CheckBox showPassword = (CheckBox) findViewById(R.id.show_password);
		showPassword.setOnCheckedChangeListener(this);

		TextView tip = (TextView) findViewById(R.id.tip);
		final String phoneNumber = AccountUtils.getSelfPhoneNumber();
		tip.setText(getString(R.string.reset_maiku_password_tip, phoneNumber));

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.modify_password:

			// Counter trace: with no stored window start, the first attempt opens a window with a
			// count of 1, each later attempt adds 1, and after 11 attempts the stored count is 11,
			// which exceeds 10 and blocks the 12th attempt until the window ends.
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			long now = System.currentTimeMillis();
			long lastSendTimeSpan = sharedPref.getLong(
					"last_reset_maiku_password_time", 0);
			long perDayStartTime = sharedPref.getLong(
					"last_reset_maiku_password_time_per_day", 0);
			int resetTimes = sharedPref.getInt(
					"times_reset_maiku_password_per_day", 1);

			// Either limit hides the form and shows the frequency hint instead of validating
			// anything.
			if (now - lastSendTimeSpan < 60 * 1000) {
				frequentHint.setVisibility(View.VISIBLE);
				mainView.setVisibility(View.GONE);
				break;
			} else if (now - perDayStartTime < 24 * 3600 * 1000
					&& resetTimes > 10) {
				frequentHint.setVisibility(View.VISIBLE);
				mainView.setVisibility(View.GONE);
				break;
			}
			
			String password = passwordInput.getText().toString();
			boolean valid = true;
			if (!TextUtils.isEmpty(password)) {
				// The invalid message is set early but shown only if a check below fails.
				invalidHint.setText(R.string.reset_maiku_password_invalid);
				int len = password.length();
				// For example, "abc123" passes, "abcdef" fails for lacking a digit, "abc_12" fails
				// on the underscore, and an 11-character password fails on length.
				if (len < 6 || len > 10) {
					valid = false;
				} else {
					boolean containWestern = false;
					boolean containNumber = false;
					for (int i = 0; i < len; i++) {
						char c = password.charAt(i);
						if (c >= '0' && c <= '9') {
							containNumber = true;
							continue;
						} else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
							containWestern = true;
							continue;
						} else {
							valid = false;
							break;
						}
					}
					if (valid)
						valid &= containNumber && containWestern;
				}
			} else {
				invalidHint
						.setText(R.string.reset_maiku_password_input_empty);
				valid = false;
			}
			if (!valid) {
				invalidHint.setVisibility(View.VISIBLE);
			} else {
				String userPtAccount = AccountUtils.getPtAccount();
				// With no account found, nothing happens and the counters are left unchanged.
				if (!TextUtils.isEmpty(userPtAccount)) {
					progressDialog = ProgressDialog
							.show(this,
									null,
									getString(R.string.reset_maiku_password_processed));
					progressDialog.setCancelable(false);
					LoginManager.logout(this);
					final String pwd = password; 
					LoginManager.login(new LoginCallback() {

						@Override
						public void onLoginResult(int errorCode,
								String message, String sessionId) {
							// A non-zero login code ends the flow here and shows the server
							// message, or the mapped one when the message is empty.
							if(errorCode !=0) {
								if(progressDialog!=null) {									
									progressDialog.dismiss();
								}
								// The sign-in may answer on its own thread, so the toast goes to the UI thread.
								final String error = TextUtils.isEmpty(message) ? LoginManager.getErrorMessage(errorCode) : message;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ResetMaikuPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							Context context = ResetMaikuPasswordActivity.this;
							ErrorCallback errorCallback = new ErrorCallback() {

								@Override
								public void onError(int errorCode, String errMsg) {
									if(progressDialog!=null) {									
										progressDialog.dismiss();
									}
									Toast.makeText(ResetMaikuPasswordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
									if(errorCode == 0) {
										finish();
									}
								}
							};
							final String newPassword = pwd;
							if (errorCallback == null) {
								return;
							}
							// The two fixed codes are reported through the same callback and
							// mapped to text by LoginManager.getErrorMessage.
							if (context == null || StringUtils.isBlank(sessionId)
									|| StringUtils.isBlank(newPassword)) {
								errorCallback.onError(
										-10801023,
										LoginManager
												.getErrorMessage(-10801023));
								return;
							} else {
								if (!LoginState.isConfLoading()) {
									errorCallback
											.onError(-10801099,
													LoginManager
															.getErrorMessage(-10801099));
									return;
								}
								// The password change runs only after a successful login provides
								// its session ID.
								LoginState.resetStartTime();
								ChangePasswordTask task = new ChangePasswordTask(
										errorCallback, sessionId, 
										newPassword, context);
								task.execute(new String[0]);
							}
						}
					}, false, this, null);
					// Counters are written as soon as login is started, so failed attempts count
					// toward both limits.
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putLong("last_reset_maiku_password_time", now);
					if (now - perDayStartTime < 24 * 3600 * 1000) {
						editor.putInt("times_reset_maiku_password_per_day",
								resetTimes + 1);
					} else {
						editor.putLong(
								"last_reset_maiku_password_time_per_day", now);
						editor.putInt("times_reset_maiku_password_per_day", 1);
					}
					editor.commit();
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; unchecked masks it again.
		if (isChecked)
			passwordInput.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		else
			passwordInput.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		passwordInput.postInvalidate();
	}

}
