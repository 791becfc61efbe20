/*
 * A single-field text entry screen set up from extras: title, initial text, hint, input type, a
 * length limit and an optional email check. OK returns the text under "new_group_name" with
 * RESULT_OK only if it is non-empty, within the limit and, when "is_email" is set, a valid
 * address; otherwise a toast explains why and the screen stays open. The activity is registered
 * with ActivityStack in onCreate and unregistered in onDestroy.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;

public class MinipageCustomStringActivity extends Activity implements
		View.OnClickListener {

	private EditText textView;
	private int wordLimit;
	private boolean isEmail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.registerActivity(this);
		setContentView(R.layout.activity_minipage_add_group);

		TextView titleView = (TextView) findViewById(R.id.title);
		String title = getIntent().getStringExtra("activity_title");
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		isEmail = getIntent().getBooleanExtra("is_email", false);

		// Integer.MAX_VALUE by default, so no limit applies unless the caller passes one.
		wordLimit = getIntent().getIntExtra("word_limit", Integer.MAX_VALUE);
		textView = (EditText) findViewById(R.id.group_name);
		String oldContent = getIntent().getStringExtra("activity_content");
		if (oldContent != null) {
			textView.setText(oldContent);
		}
		String hint = getIntent().getStringExtra("activity_hint");
		if (hint != null) {
			textView.setHint(hint);
		}
		int inputType = getIntent().getIntExtra("input_type", -1);
		// The default of -1, and any value that is not positive, keeps the layout's own input
		// type.
		if (inputType > 0) {
			textView.setInputType(inputType);
		}
		// Puts the cursor after any prefilled text.
		textView.setSelection(textView.length());
		textView.requestFocus();
		textView.addTextChangedListener(new MaxLengthTextWatcher(this,
				wordLimit));
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			String groupName = textView.getEditableText().toString();
			if (!TextUtils.isEmpty(groupName)) {
				// The limit is checked again on OK by String.length, which counts UTF-16 units;
				// over the limit the screen stays open with a toast.
				if (groupName.length() > wordLimit) {
					Toast.makeText(
							this,
							getString(
									R.string.minipage_add_group_word_limit,
									wordLimit), Toast.LENGTH_SHORT).show();
					return;
				}
				
				boolean isValidate = true;
				// The address check runs only when the caller asked for it.
				if ((isEmail) && !MiniPageManager.isValidEmail(groupName)){
					Toast.makeText(this, getString(R.string.minipage_profile_item_email_format_error), Toast.LENGTH_SHORT).show();
					isValidate = false;
				}
				
				if (isValidate){	
					final String EXTRA_NEW_GROUP_NAME = "new_group_name";
					Intent data = new Intent();
					data.putExtra(EXTRA_NEW_GROUP_NAME, groupName);
					setResult(RESULT_OK, data);
					finish();
				}
				break;
			} else {
				Toast.makeText(this, R.string.minipage_custom_string_empty_tip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
