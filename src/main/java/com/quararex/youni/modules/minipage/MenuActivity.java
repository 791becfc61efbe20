package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices over the calling screen. Extras: "menu_items" (the choices), "menu_msg" (an
 * optional message above them), "menu_show_cancel" (whether a cancel button follows, true unless
 * set) and "menu_btn_cancel_text" (its text). A choice returns RESULT_OK with its index in
 * "menu_id"; cancel or back return RESULT_CANCELED.
 */
public class MenuActivity extends Activity implements View.OnClickListener {

	private static final int CANCEL_ID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String[] items = intent.getStringArrayExtra("menu_items");
		String msg = intent.getStringExtra("menu_msg");
		boolean showCancel = intent.getBooleanExtra("menu_show_cancel", true);
		String cancelText = intent.getStringExtra("menu_btn_cancel_text");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (!TextUtils.isEmpty(msg)) {
			TextView msgView = new TextView(this);
			msgView.setText(msg);
			root.addView(msgView);
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				addButton(root, items[i], i);
			}
		}
		if (showCancel) {
			addButton(root, TextUtils.isEmpty(cancelText) ? getString(android.R.string.cancel) : cancelText, CANCEL_ID);
		}
		setContentView(root);
	}

	private void addButton(LinearLayout root, String text, int id) {
		Button button = new Button(this);
		button.setText(text);
		button.setTag(Integer.valueOf(id));
		button.setOnClickListener(this);
		root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		int id = ((Integer) v.getTag()).intValue();
		if (id == CANCEL_ID) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("menu_id", id));
		}
		finish();
	}
}
