/*
 * Lets the user choose whether privacy protection covers all messages or only a list of special
 * contacts, saved as sms_safe_range 0 or 1. The list lives in SpecialContactsTable rows with
 * scontact_type=1. On creation the saved range and clear-SMS choice are applied, the rows load
 * into SpecContactsAdapter through an AsyncQueryHandler, and VerifyActivity runs unless the setup
 * flag is set. Contacts picked in ContactSelectActivity are written by ContactSyncThread, which
 * then signals updateHandler to dismiss the progress dialog and redraw the list.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.SpecContactsAdapter;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.SpecialContactsQuery.SpecialContactsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 隐私保护范围设置
 */
public class SettingsSmsSafeRangeActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Column order matters: index 2 (scontact_phone) is read by position in the picker dialog and
	 * in ContactSyncThread.
	 */
	private static final String[] contactProjection = { "_id", "scontact_name",
			"scontact_phone" };
	/**
	 * Limits every query and delete here to type 1 rows, the same type that inserts write.
	 */
	final String querySelection = "scontact_type=1";

	private View addContactView;
	private ListView contactList;
	protected SpecContactsAdapter contactAdapter;
	private ContactQueryHandler queryHandler;
	private CheckBox allRangeCheck;
	private CheckBox specRangeCheck;
	private CheckBox clearSmsCheck;
	private View clearSmsView;
	private View footerView;
	private TextView tipView;
	/**
	 * Shown while ContactSyncThread runs; updateHandler dismisses it and sets it back to null.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread even
	 * though ContactSyncThread sends from a worker thread.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			contactList.invalidateViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesHelper.registerActivity(this);
		setContentView(R.layout.activity_settings_sms_safe_range);
		allRangeCheck = (CheckBox) findViewById(R.id.check_sms_safe_range_all);
		specRangeCheck = (CheckBox) findViewById(R.id.check_sms_safe_range_spec);
		contactList = (ListView) findViewById(R.id.sms_safe_spec_contacts);

		// The footer holds the add-contact row, the clear-SMS option and the tip, so they scroll
		// below the contact rows; it is added before setAdapter, which older ListView versions
		// require.
		footerView = LayoutInflater
				.from(this)
				.inflate(R.layout.layout_list_foot_sms_safe_spec_contacts, null,
						false);
		tipView = (TextView) footerView.findViewById(R.id.tip);
		clearSmsView = footerView.findViewById(R.id.settings_sms_safe_clear);
		clearSmsCheck = (CheckBox) footerView
				.findViewById(R.id.settings_sms_clear_check);
		addContactView = footerView
				.findViewById(R.id.sms_safe_add_new_spec_contacts);
		footerView.setOnClickListener(this);
		contactList.addFooterView(footerView);

		// The adapter starts with no cursor; onQueryComplete supplies one once the asynchronous
		// query returns.
		contactAdapter = new SpecContactsAdapter(this, null, addContactView);
		contactList.setAdapter(contactAdapter);

		findViewById(R.id.settings_sms_safe_range_all).setOnClickListener(this);
		findViewById(R.id.settings_sms_safe_range_spec).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		clearSmsView.setOnClickListener(this);
		// sms_safe_clear_sms uses 1 for unchecked and 0 for checked, with a default of 1, so with
		// no stored value the box starts unchecked.
		if (Integer.valueOf(
				AppContext.getPreference("sms_safe_clear_sms",
						String.valueOf(1))).intValue() == 1) {
			clearSmsCheck.setChecked(false);
		} else {
			clearSmsCheck.setChecked(true);
		}

		// applyRange also writes the value back, so a missing preference is stored as 0 (all
		// messages).
		applyRange(Integer.valueOf(AppContext.getPreference("sms_safe_range",
				String.valueOf(0))));

		queryHandler = new ContactQueryHandler(getContentResolver());
		// Token 1 is the only one onQueryComplete handles, and the query runs off the main thread.
		queryHandler.startQuery(1, null, SpecialContactsTable.uri,
				contactProjection, querySelection, null, null);

		// Outside the setup flow the user must pass VerifyActivity; a non-OK result for request
		// 0x65 finishes this screen.
		if (!getIntent().getBooleanExtra("auto_sms_safe_settings", false)) {
			Intent intent = new Intent(SettingsSmsSafeRangeActivity.this,
					VerifyActivity.class);
			intent.putExtra("key_from_setting", true);
			startActivityForResult(intent, 0x65);
		}
      	findViewById(R.id.tab_title);
      	TopBackgroundManager.prepare();
	}

	/**
	 * 0 selects all messages and greys out the contact section, 1 selects special contacts and
	 * enables it again, and other values change nothing. Only rows currently attached to the list
	 * are restyled, because the loops walk getChildCount children.
	 */
	private void applyRange(int specalcRange) {
		switch (specalcRange) {
		case 0: // 全部短信
			allRangeCheck.setChecked(true);
			specRangeCheck.setChecked(false);
			AppContext.putPreference("sms_safe_range", String.valueOf(0));
			addContactView.setEnabled(false);
			clearSmsView.setEnabled(false);
			contactList.setEnabled(false);
			tipView.setTextColor(getResources().getColor(
					R.color.sms_safe_tip_unabled));
			clearSmsCheck
					.setButtonDrawable(R.drawable.checkbox_unclickable);
			// Rows tagged with a ContactViewHolder also get their cancel button disabled and their
			// name and phone text greyed.
			int count = contactList.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = contactList.getChildAt(i);
				child.setEnabled(false);
				child.setClickable(false);
				if (child.getTag() instanceof SpecContactsAdapter.ContactViewHolder) {
					SpecContactsAdapter.ContactViewHolder holder = (SpecContactsAdapter.ContactViewHolder) child
							.getTag();
					if (holder.cancelButton != null) {
						holder.cancelButton.setEnabled(false);
						holder.cancelButton.setClickable(false);
					}
					if (holder.nameText != null) {
						holder.nameText
								.setTextColor(Color.parseColor("#cdcdcd"));
					}
					if (holder.phoneText != null) {
						holder.phoneText
								.setTextColor(Color.parseColor("#cdcdcd"));
					}
				}
			}
			break;
		case 1: // 特殊联系人短信
			allRangeCheck.setChecked(false);
			specRangeCheck.setChecked(true);
			AppContext.putPreference("sms_safe_range", String.valueOf(1));
			addContactView.setEnabled(true);
			clearSmsView.setEnabled(true);
			contactList.setEnabled(true);
			tipView.setTextColor(getResources().getColor(
					R.color.sms_safe_tip_enabled));
			clearSmsCheck.setButtonDrawable(R.drawable.checkbox);
			count = contactList.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = contactList.getChildAt(i);
				child.setEnabled(true);
				child.setClickable(true);
				SpecContactsAdapter.ContactViewHolder holder = (SpecContactsAdapter.ContactViewHolder) child
						.getTag();
				if (!(child.getTag() instanceof SpecContactsAdapter.ContactViewHolder)) {
					continue;
				}
				if (holder.cancelButton != null) {
					holder.cancelButton.setEnabled(true);
					holder.cancelButton.setClickable(true);
				}
				if (holder.nameText != null) {
					holder.nameText.setTextColor(Color.parseColor("#000000"));
				}
				if (holder.phoneText != null) {
					holder.phoneText.setTextColor(Color.parseColor("#999999"));
				}
			}
			break;
		}
	}

	private final class ContactQueryHandler extends AsyncQueryHandler {

		public ContactQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			switch (token) {
			case 1: // 特殊联系人表查询
				// A null cursor leaves the adapter's current cursor in place.
				if (cursor != null) {
					contactAdapter.changeCursor(cursor);
				}
				// With no contacts the add row stands alone and gets four rounded corners;
				// otherwise it sits under the rows and gets the bottom-item background.
				if (cursor == null || cursor.getCount() == 0) {
					addContactView
							.setBackgroundResource(R.drawable.bg_list_item_4corners);
				} else {
					addContactView
							.setBackgroundResource(R.drawable.bg_list_item_bottom);
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the cursor the adapter holds when the screen is destroyed.
		Cursor cursor = contactAdapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
		PreferencesHelper.unregisterActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0x64: // 从"添加特殊联系人"返回
			// The picker returns parallel name and number arrays; the sync runs on a worker thread
			// while a non-cancelable progress dialog blocks input until updateHandler dismisses
			// it.
			if (resultCode == Activity.RESULT_OK) {
				// 把新增的联系人保存至数据库
				String[] names = data
						.getStringArrayExtra("recipients_names");
				String[] numbers = data
						.getStringArrayExtra("recipients_numbers");
				new ContactSyncThread(names, numbers).start();
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			break;

		case 0x65:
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
		case R.id.settings_sms_safe_range_all:
			applyRange(0); // 全部短信
			// Choosing all messages broadcasts action_start_monitor.
			sendBroadcast(new Intent("action_start_monitor"));
			break;
		case R.id.settings_sms_safe_range_spec:
			// When switching to special contacts with an empty or missing list, the add-contact
			// menu opens; the range is applied either way.
			if (!specRangeCheck.isChecked()) { // 切换至特殊联系人
				if (contactAdapter.getCursor() == null
						|| contactAdapter.getCursor().getCount() <= 0) { // 特殊联系人无内容
					showDialog(1);
				}
			}
			applyRange(1);
			// Choosing special contacts broadcasts action_stop_monitor.
			sendBroadcast(new Intent("action_stop_monitor"));
			break;
		case R.id.sms_safe_spec_contacts_foot:
			showDialog(1);
			break;
		case R.id.settings_sms_safe_clear:
			// A stored 1 means clear-SMS is off, so turning it on first asks for confirmation in
			// dialog 2; turning it off takes effect at once and stores 1.
			if (Integer.valueOf(
					AppContext.getPreference("sms_safe_clear_sms",
							String.valueOf(1))).intValue() == 1) {
				showDialog(2);
			} else {
				clearSmsCheck.setChecked(false);
				AppContext.putPreference("sms_safe_clear_sms",
						String.valueOf(1));
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity-managed dialogs are built once per id and reused by later showDialog calls.
		YNAlertDialog dialog = null;
		switch (id) {
		case 1:
			View layout = View.inflate(this,
					R.layout.dialog_set_back_picture_view, null);
			ListView menuList = (ListView) layout
					.findViewById(R.id.dialog_set_back_picture_view_list);

			int textViewId = R.id.name;
			// Two menu entries: position 0 picks from contacts and position 1 enters a number by
			// hand, matching the cases in onItemClick.
			List<Map<String, ?>> mData = new ArrayList<Map<String, ?>>();
			Map<String, String> map = null;
			map = new HashMap<String, String>();
			map.put("name",
					getString(R.string.settings_sms_safe_add_contact_auto));
			mData.add(map);
			map = new HashMap<String, String>();
			map.put("name",
					getString(R.string.settings_sms_safe_add_contact_manual));
			mData.add(map);
			SimpleAdapter adapter = new SimpleAdapter(this, mData,
					R.layout.dialog_set_back_picture_view_list_item,
					new String[] { "name" }, new int[] { textViewId });
			menuList.setAdapter(adapter);

			dialog = new YNAlertDialog.Builder(this).setTitle(R.string.select_contact_title)
					.setView(layout)
					.setNegativeButton(R.string.dialog_set_back_picture_cancel, null).create();
			final YNAlertDialog alertDialog = dialog;

			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public final void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					Intent intent = null;
					switch (position) {
					case 0:
						// 跳转至“选择联系人”
						intent = new Intent(
								SettingsSmsSafeRangeActivity.this,
								ContactSelectActivity.class);
						intent.putExtra("is_fitler", false);
						intent.putExtra("has_muc", true);
						// The current numbers go out as recipients_numbers; moveToPosition(-1)
						// rewinds the shared adapter cursor so the loop starts at the first row.
						Cursor cursor = contactAdapter.getCursor();
						if (cursor!=null&& cursor.getCount()>0) {
							cursor.moveToPosition(-1);
							ArrayList<String> recipients_numbers = new ArrayList<String>();
							while (cursor.moveToNext()) {
								recipients_numbers.add(cursor.getString(2));
							}
							int size = recipients_numbers.size();
							String[] numbers = new String[size];
							for (int i = 0; i < size; i++) {
								numbers[i] = recipients_numbers.get(i);
							}
							intent.putExtra("recipients_numbers", numbers);
						}
						// The result returns under 0x64 to onActivityResult, which starts the
						// sync.
						startActivityForResult(intent, 0x64);
						break;
					case 1:
						// 跳转至添加特殊联系人号码
						intent = new Intent(SettingsSmsSafeRangeActivity.this,
								SettingsSmsSafeAddPhoneActivity.class);
						// Started without a result, so onActivityResult syncs nothing for this
						// path.
						startActivity(intent);
						break;
					}
					alertDialog.dismiss();
				}
			});
			break;
		case 2:
			dialog = new YNAlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_info).setTitle(R.string.settings_sms_safe_add_contact_dialog_title)
					.setMessage(R.string.settings_sms_safe_context_2)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							// Confirming stores 0, which this screen reads as clear-SMS on.
							clearSmsCheck.setChecked(true);
							AppContext.putPreference("sms_safe_clear_sms",
									String.valueOf(0));
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
			break;
		}
		return dialog;
	}

	/**
	 * Makes the stored type 1 list match the picker's selection: stored numbers missing from the
	 * selection are deleted, numbers already stored are left untouched, and new ones are inserted.
	 */
	private final class ContactSyncThread extends Thread {
		private String[] names;
		private String[] numbers;

		public ContactSyncThread(String[] names, String[] numbers) {
			this.names = names;
			this.numbers = numbers;
		}

		@Override
		public final void run() {
			// Keyed by number, so a repeated number keeps the last name given; names [A, B] with
			// numbers [111, 111] give one entry, 111 to B.
			HashMap<String, String> add = new HashMap<String, String>();
			int count = names.length;
			for (int i = 0; i < count; i++) {
				add.put(numbers[i], names[i]);
			}
			String[] delete = null;
			Cursor cursor = null;
			try {
				// A failed query is treated as an empty table, so every selected number is then
				// inserted.
				cursor = getContentResolver().query(SpecialContactsTable.uri,
						contactProjection, querySelection, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					delete = new String[cursor.getCount()];
					int i = 0;
					while (cursor.moveToNext()) {
						delete[i] = cursor.getString(2);
						i++;
					}
				} else {
					delete = new String[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				delete = new String[0];
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Example: stored {111, 222} and selected {222, 333} delete 111, keep 222 with its
			// stored name, and insert 333. The selection is matched by exact string, while the
			// delete matches with PHONE_NUMBERS_EQUAL.
			for (String string : delete) {
				if (add.containsKey(string)) {
					add.remove(string);
				} else {
					getContentResolver().delete(SpecialContactsTable.uri,
							querySelection + " AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
							new String[] { string });
				}
			}
			Iterator<Entry<String, String>> iterator = add.entrySet().iterator();
			Entry<String, String> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				String number = entry.getKey();
				String name = entry.getValue();
				ContentValues values = new ContentValues();
				values.put("scontact_name", name);
				values.put("scontact_phone", number);
				values.put("scontact_type", Integer.valueOf(1));
				getContentResolver().insert(SpecialContactsTable.uri, values);
			}
			// Sent after all writes finish, so the progress dialog closes only once the table is
			// updated.
			updateHandler.sendEmptyMessage(0);
		}
	}

}
