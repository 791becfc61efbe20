// Stand-in for the payment SDK's secure password keyboard (com.shengpay.smc.keyboard): a plain
// dialog that takes a card password of the given length and hands it back encrypted with a fresh
// AES key, both Base64, through OnPasswordCallback. It talks to no server.
package com.shengpay.smc.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SafekeyboardDialog extends Dialog {

	public interface OnPasswordCallback {
		void onPasswordEncryptFinish(String encryptedPassword, String encryptedKey, int pwdLength);

		void onCancel();
	}

	private final int pwdLength;
	private final EditText input;
	private OnPasswordCallback callback;

	public SafekeyboardDialog(Context context, int pwdLength, String hint, boolean randomKeys,
			boolean showTitle, boolean showPassword) {
		super(context);
		this.pwdLength = pwdLength;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setText(hint);
		layout.addView(title);
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		layout.addView(input);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(ok);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(android.content.DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
	}

	public void setPasswordCallback(OnPasswordCallback callback) {
		this.callback = callback;
	}

	private void finish() {
		String pwd = input.getText().toString();
		if (pwd.length() != pwdLength) {
			return;
		}
		try {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			String encrypted = Base64.encodeToString(cipher.doFinal(pwd.getBytes("UTF-8")), Base64.NO_WRAP);
			dismiss();
			if (callback != null) {
				callback.onPasswordEncryptFinish(encrypted, Base64.encodeToString(key, Base64.NO_WRAP), pwd.length());
			}
		} catch (Exception e) {
			cancel();
		}
	}
}
