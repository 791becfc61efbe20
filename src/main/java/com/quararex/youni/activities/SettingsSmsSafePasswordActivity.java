/*
 * Lets the user set a 4 to 10 digit privacy password with an on-screen T9 digit pad instead of the
 * system keyboard. It stores an MD5 of the digits plus the app label in UI preferences under
 * sms_safe_password. If a password already exists and the screen was not opened from the automatic
 * setup flow, VerifyActivity runs first, and any non-OK result closes this screen. Focusing a
 * field shows the pad, and back or the pad's hide key hides it; onKey sends each key to the field
 * that passwordFocused names. Saving starts from the confirm button or the pad's confirm key, and
 * in the setup flow it then opens the range screen.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.search.SearchEditText;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.widget.T9Keyboard;

import java.io.UnsupportedEncodingException;

/**
 * 隐私保护密码设置
 */
public class SettingsSmsSafePasswordActivity extends Activity implements
		View.OnClickListener, View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener, SearchEditText.KeyPreImeListener,
		T9Keyboard.KeyListener {
	/**
	 * Both fields use TYPE_NULL input, so their text changes only through onKey.
	 */
	private SearchEditText passwordInput;
	private SearchEditText confirmInput;
	/**
	 * True when opened from the automatic setup flow: no verification is asked here, and after
	 * saving the range screen opens with the same flag.
	 */
	private boolean autoSmsSafe;
	private T9Keyboard keyboard;

	/**
	 * Decides which field receives pad keys; it starts true so digits go to the first field before
	 * any focus event arrives.
	 */
	private boolean passwordFocused = true;
	/**
	 * Takes focus when the pad closes, so a later tap on a password field is a new focus gain and
	 * reopens the pad.
	 */
	private EditText fakeEdit;
	// 3: 数字键盘隐藏, 4: 数字键盘显示
	private int keyboardState = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesHelper.registerActivity(this);
		setContentView(R.layout.activity_set_sms_safe_password);
		autoSmsSafe = getIntent().getBooleanExtra("auto_sms_safe_settings",
				false);
		((CheckBox) findViewById(R.id.show_password))
				.setOnCheckedChangeListener(this);
		findViewById(R.id.confirmBtn).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		passwordInput = (SearchEditText) findViewById(R.id.password_input);
		confirmInput = (SearchEditText) findViewById(R.id.password_confirm);
		keyboard = (T9Keyboard) findViewById(R.id.t9_keyboard);
		keyboard.initTones();
		keyboard.hideDigitBadges();
		keyboard.setToneEnabled(false);
		keyboard.setMode(2);
		keyboard.setKeyListener(this);
		fakeEdit = (EditText) findViewById(R.id.fake_edit);
		String pwd = PreferencesHelper.getUiPreferences(this).getString("sms_safe_password", null);
		// Verification is asked only when a stored password exists and this is not the setup flow;
		// onActivityResult finishes the screen on any non-OK result for request 0x65.
		if (!(autoSmsSafe) && !(TextUtils.isEmpty(pwd))) {
			Intent intent = new Intent(SettingsSmsSafePasswordActivity.this,
					VerifyActivity.class);
			intent.putExtra("key_from_setting", true);
			startActivityForResult(intent, 0x65);
		}
		// TYPE_NULL keeps the system keyboard from editing the field, so digits arrive only from
		// the T9 pad.
		passwordInput.setInputType(InputType.TYPE_NULL);
		passwordInput.setListener(this);
		passwordInput.setOnFocusChangeListener(this);
		confirmInput.setInputType(InputType.TYPE_NULL);
		confirmInput.setListener(this);
		confirmInput.setOnFocusChangeListener(this);
		// Both fields start masked; the show_password checkbox switches them in onCheckedChanged.
		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
      	findViewById(R.id.tab_title);
      	TopBackgroundManager.prepare();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferencesHelper.unregisterActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0x65:
			// Cancelling or failing verification leaves the screen without letting a new password
			// be set.
			if (resultCode != Activity.RESULT_OK) {
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.confirmBtn:
			String pwd = passwordInput.getText().toString();
			String cpwd = confirmInput.getText().toString();
			TextView warningTextView = (TextView) findViewById(R.id.confirm_password_failed);
			// Emptiness and match are checked before format, so "1234" against "1243" reports a
			// mismatch, while "12" in both fields passes here and then reports a format error.
			if (TextUtils.isEmpty(pwd) || !(pwd.equals(cpwd))) {
				warningTextView.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.settings_sms_safe_spw_confirm_failed);
				return;
			}
			if (isValidPassword(pwd)) {
				SharedPreferences.Editor edit = PreferencesHelper.getUiPreferences(this).edit();
				String label = "";
				try {
					// The app label is appended to the digits before hashing, e.g. md5("1234" +
					// label); if decoding throws, label stays empty and only the digits are
					// hashed.
					label = new String(
							AppInfo.getAppLabel(AppContext.getInstance()),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			
				// commit writes synchronously, so the new hash is stored before finish returns to
				// the caller.
				edit.putString("sms_safe_password", Md5Util.md5(pwd + label))
				.commit();
				// In the setup flow the range screen opens next with the flag set, which makes it
				// skip its own verification.
				if (autoSmsSafe) {
					Intent intent = new Intent(this, SettingsSmsSafeRangeActivity.class);
					intent.putExtra("auto_sms_safe_settings", autoSmsSafe);
					startActivity(intent);
				}
				setResult(Activity.RESULT_OK);
				finish();
			}else {
				warningTextView.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.settings_sms_safe_spw_invailed_format);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// HideReturnsTransformationMethod shows the digits as plain text, and
		// PasswordTransformationMethod masks them again.
		if (isChecked) {
			passwordInput
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
			confirmInput
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
		} else {
			passwordInput
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			confirmInput
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
		}
		passwordInput.postInvalidate();
		confirmInput.postInvalidate();
	}

	/**
	 * Accepts only 4 to 10 ASCII digits: "0123" passes, while "123" and "12a4" fail.
	 */
	private static boolean isValidPassword(String passwordStr) {
		int length = passwordStr.length();
		if (length < 4 || length > 10) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (passwordStr.charAt(i)>'9' || passwordStr.charAt(i)<'0') {
				return false;
			}
		}
		return true;
	}

	@Override
	public final void onKey(int keyCode) {
		EditText focusedEdit = ((passwordFocused) ? this.passwordInput
				: confirmInput);
		// With a selection (i < j) the delete key removes the selected range; with only a caret at
		// i > 0 it removes the character before it, and at 0 it does nothing.
		int i = focusedEdit.getSelectionStart();
		int j = focusedEdit.getSelectionEnd();
		if (keyCode == 11) {
			// 隐藏键盘
			hideKeyboard();
		} else if (keyCode == 12) {
			// 删除
			if (j > i) {
				focusedEdit.getText().delete(i, j);
			} else if (i > 0) {
				focusedEdit.getText().delete(i - 1, i);
			}
		} else if ((keyCode >= 0) && (keyCode <= 10)) {
			// Inserts the key's label at the caret, then moves the caret to the end so the next
			// digit follows this one.
			focusedEdit.getText().insert(i, T9Keyboard.keyLabel(keyCode));
			focusedEdit.setText(focusedEdit.getText());
			focusedEdit.setSelection(focusedEdit.length());
		} else if (keyCode == 13) {
			// 清空
			focusedEdit.setText("");
		} else if (keyCode == 14) {
			//点击了确定
			String pwd = passwordInput.getText().toString();
			// Runs the same empty and mismatch check, format check and save as the confirm button
			// in onClick, so both paths store the same hash and take the same next step.
			String cpwd = confirmInput.getText().toString();
			TextView warningTextView = (TextView) findViewById(R.id.confirm_password_failed);
			if (TextUtils.isEmpty(pwd) || !(pwd.equals(cpwd))) {
				warningTextView.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.settings_sms_safe_spw_confirm_failed);
				return;
			}
			if (isValidPassword(pwd)) {
				SharedPreferences.Editor edit = PreferencesHelper.getUiPreferences(this).edit();
				String label = "";
				try {
					label = new String(
							AppInfo.getAppLabel(AppContext.getInstance()),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				edit.putString("sms_safe_password", Md5Util.md5(pwd + label))
						.commit();
				if (autoSmsSafe) {
					Intent intent = new Intent(this,
							SettingsSmsSafeRangeActivity.class);
					intent.putExtra("auto_sms_safe_settings", autoSmsSafe);
					startActivity(intent);
				}
				setResult(Activity.RESULT_OK);
				finish();
			}else {
				warningTextView.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.settings_sms_safe_spw_invailed_format);
			}
		}
	}
	
	private void hideKeyboard() {
		// Acts only while the pad is shown; moving focus from the field to fakeEdit lets the next
		// tap on a field fire onFocusChange again.
		if (keyboardState == 4) {
			keyboard.setVisibility(View.GONE);
			if (passwordFocused) {
				passwordInput.clearFocus();
			} else {
				confirmInput.clearFocus();
			}
			fakeEdit.requestFocus();
			keyboardState = 3;
		}
	}

	@Override
	public final boolean handleKeyPreIme(int keyCode, KeyEvent event) {
		// Back is handled on key-up and consumed only while the pad is visible; otherwise
		// returning false lets back close the activity as usual.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (keyboardState == 4) {
					hideKeyboard();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			// Records which field receives the following pad keys.
			case R.id.password_input:
				passwordFocused = true;
				break;
			case R.id.password_confirm:
				passwordFocused = false;
				break;
			}
			// When the pad is hidden, any system keyboard for the focused field is dismissed, then
			// the T9 pad is shown and the state becomes 4.
			if (keyboardState == 3) {
				InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
				if (passwordFocused) {
					imm.hideSoftInputFromWindow(passwordInput.getWindowToken(),
							0);
				} else {
					imm.hideSoftInputFromWindow(confirmInput.getWindowToken(),
							0);
				}
				keyboard.setVisibility(View.VISIBLE);
				fakeEdit.clearFocus();
				keyboardState = 4;
			}
		}
	}
}
