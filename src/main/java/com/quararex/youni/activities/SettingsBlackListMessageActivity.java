package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;

/**
 * The messages the black list held back from one number ("blacklist_phonenumber"), newest first,
 * with the number's removal from the list. The removal goes back to SettingsBlackListActivity
 * as the result ("removeBlackList", "isResume" to restore the messages).
 */
public class SettingsBlackListMessageActivity extends Activity implements View.OnClickListener {
	private String phoneNumber;
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_list_message);
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("blacklist_phonenumber");
		String name = intent.getStringExtra("blacklist_displayname");
		((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(name) ? phoneNumber : name);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_remove).setOnClickListener(this);

		Cursor cursor = getContentResolver().query(MessageTable.uri, MessageTable.projection,
				"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
				new String[] { phoneNumber }, "message_date DESC");
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { "message_body", "message_date" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int column) {
				if (view.getId() == android.R.id.text2) {
					((TextView) view).setText(DateFormat.format("yyyy-MM-dd kk:mm", c.getLong(column)));
					return true;
				}
				return false;
			}
		});
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty));
		list.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.changeCursor(null);
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final SimpleCursorAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_remove:
			showDialog(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final View view = View.inflate(this, R.layout.delete_thread_dialog_view, null);
		((TextView) view.findViewById(R.id.message)).setText(getString(
				R.string.remove_from_black_list_notification, ((TextView) findViewById(R.id.title)).getText()));
		final CheckBox resumeBox = (CheckBox) view.findViewById(R.id.delete_locked);
		resumeBox.setText(R.string.resume_message);
		resumeBox.setChecked(true);
		return new YNAlertDialog.Builder(this)
				.setMessage(R.string.menu_remove_black_list)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent data = new Intent();
						data.putExtra("removeBlackList", true);
						data.putExtra("isResume", resumeBox.isChecked());
						data.putExtra("blacklist_phonenumber", phoneNumber);
						data.putExtra("blacklist_id", getIntent().getStringExtra("blacklist_id"));
						setResult(RESULT_OK, data);
						finish();
					}
				}).create();
	}
}
