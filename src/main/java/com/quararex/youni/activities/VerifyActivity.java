package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.services.SmsGuard;
import com.quararex.youni.utils.Md5Util;

import java.io.UnsupportedEncodingException;

/**
 * Asks for the privacy (SMS safe) password before a protected screen opens. From the settings
 * ("key_from_setting") a wrong or missing answer just returns without RESULT_OK; when the guard
 * opened it over the app, leaving it goes to the home screen.
 */
public class VerifyActivity extends Activity implements View.OnClickListener {
	private boolean fromSetting;
	private EditText passwordInput;
	private TextView warningView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		fromSetting = getIntent().getBooleanExtra("key_from_setting", false);
		passwordInput = (EditText) findViewById(R.id.password_input);
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		warningView = (TextView) findViewById(R.id.confirm_password_failed);
		findViewById(R.id.confirmBtn).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * The stored password is the MD5 of the digits and the app label, as
	 * SettingsSmsSafePasswordActivity saves it. With no password set there is nothing to ask.
	 */
	static boolean matches(Context context, String password) {
		String stored = PreferencesHelper.getUiPreferences(context).getString("sms_safe_password", null);
		if (TextUtils.isEmpty(stored)) {
			return true;
		}
		String label = "";
		try {
			label = new String(AppInfo.getAppLabel(AppContext.getInstance()), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return stored.equals(Md5Util.md5(password + label));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmBtn:
			if (matches(this, passwordInput.getText().toString())) {
				Intent correct = new Intent(SmsGuard.ACTION_VERIFY_CORRECT);
				correct.setPackage(getPackageName());
				sendBroadcast(correct);
				setResult(RESULT_OK);
				finish();
			} else {
				passwordInput.setText("");
				warningView.setVisibility(View.VISIBLE);
				warningView.setText(R.string.verify_password_wrong);
			}
			break;
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!fromSetting) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
