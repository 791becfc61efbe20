/*
 * Lets the user choose which contact groups one contact (the "mobile" extra) or several
 * ("mobileList") belong to. A background thread loads all groups, merges in the default groups
 * stored as JSON in the UI preferences, and for a single contact finds its current groups; handler
 * message 0 passes these to the adapter on the UI thread. OK runs ConfirmGroupsThread, which
 * compares the selection with the current groups, adds or removes the contacts, then sends message
 * 1 to finish with RESULT_OK. Every background job is preceded by a non-cancelable progress dialog
 * that the handler dismisses.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinipageContactGroupSettingActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = MinipageContactGroupSettingActivity.class
			.getSimpleName();

	private ListView groupListView;
	private ContactGroupSelectAdapter adapter;

	private View btnPanel;
	private ProgressDialog progressDialog;

	private String mobile;
	private ArrayList<String> mobileList;
	/**
	 * Used as the name for a single contact; with a mobile list, names are resolved per number
	 * when confirming, and nameList is only forwarded to the group settings screen.
	 */
	private String contactName; // name may be null
	private ArrayList<String> nameList;

	private ArrayList<TagGroup> currentGroups = new ArrayList<TagGroup>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minipage_contact_group_setting);
		setResult(RESULT_CANCELED);
		btnPanel = findViewById(R.id.contact_group_settings_btn_panel);
		groupListView = (ListView) findViewById(R.id.minipage_current_group_list);

		// The adapter starts empty and gets its groups in handleMessage.
		adapter = new ContactGroupSelectAdapter(this, null, null);
		groupListView.setAdapter(adapter);

		btnPanel.setOnClickListener(this);
		findViewById(R.id.set_contact_group).setOnClickListener(this);
		findViewById(R.id.set_contact_group_ok).setOnClickListener(this);
		findViewById(R.id.set_contact_group_cancel).setOnClickListener(this);

		mobile = getIntent().getStringExtra("mobile");
		if (mobile == null) {
			mobileList = getIntent().getStringArrayListExtra("mobileList");
			nameList = getIntent().getStringArrayListExtra("nameList");
		}
		contactName = getIntent().getStringExtra("name");

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		loadGroups();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_contact_group:
			Intent intent = new Intent(this, MinipageGroupSettingsActivity.class);
			if (mobileList != null) {
				intent.putStringArrayListExtra("mobileList", mobileList);
				intent.putStringArrayListExtra("nameList", nameList);
			}
			// Request code 100; onActivityResult reloads the groups when this returns RESULT_OK.
			startActivityForResult(intent, 100);
			break;

		case R.id.set_contact_group_ok:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			new ConfirmGroupsThread().start();
			break;
		case R.id.set_contact_group_cancel:
			finish();
			break;
		}
	}

	private void loadGroups() {
		Thread t = new Thread("InitCurrentGroupList") {

			@Override
			public void run() {
				final ArrayList<TagGroup> result = MiniPageContactHelper
						.getAllGroups();
				// With several contacts currentGroups is left as it was, empty at first, so
				// confirming then only adds them to groups.
				if (mobile != null) {
					TagEntry temp = new TagEntry(mobile, null);
					currentGroups = MiniPageContactHelper
							.getGroupsOfContact(temp);
				}
				String s = ActivityStack
						.getUiPreferences(MinipageContactGroupSettingActivity.this)
						.getString("minipage_default_groups", null);
				// The preference holds a JSON array of objects with "id" and "n"; each one with a
				// non-empty id that result does not already contain (as TagGroup.equals decides)
				// is saved and added.
				if (s != null) {
					try {
						JSONArray groupArray = new JSONArray(s);
						for (int i = 0; i < groupArray.length(); i++) {
							JSONObject obj = groupArray.optJSONObject(i);
							String id = obj.optString("id");
							String name = obj.optString("n");
							if (!TextUtils.isEmpty(id)) {
								TagGroup tg = new TagGroup();
								tg.title = id;
								tg.label = name;
								if (!result.contains(tg)) {
									MiniPageContactHelper.saveGroup(tg, true);
									result.add(tg);
								}
							}
						}
					} catch (JSONException e) {
						// A preference that does not parse as an array adds no default groups, but
						// the loaded groups are still posted below.
						e.printStackTrace();
					}
				}
				// Message 0 carries the group list back to the UI thread.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
				loadGroups();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.obj instanceof ArrayList<?>) {
					// The adapter gets a shallow copy of currentGroups because ConfirmGroupsThread
					// later removes elements from currentGroups itself.
					adapter.setGroups((ArrayList<TagGroup>) msg.obj,
							(ArrayList<TagGroup>) currentGroups.clone());
					groupListView.invalidateViews();
				}
				// Clearing the field after dismissing lets each later job create its own dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				setResult(RESULT_OK);
				finish();
				break;
			}

		}
	};

	private final class ConfirmGroupsThread extends Thread {
		public ConfirmGroupsThread() {
			super("confirmCurrentGroupList");
		}

		@Override
		public void run() {
			ArrayList<TagGroup> selectedGroups = adapter.getSelectedGroups();
			ArrayList<TagEntry> tempList = new ArrayList<TagEntry>();
			if (mobile != null) {
				tempList.add(new TagEntry(mobile, contactName));
			} else if (mobileList != null) {
				for (String toMobile : mobileList) {
					String toName = ContactNameResolver.getInstance().getContactName(
							AppContext.getInstance(), toMobile);
					tempList.add(new TagEntry(toMobile, toName));
				}
			}
			// Groups kept in both lists need no change
			for (int i = 0; i < currentGroups.size();) {
				TagGroup cg = currentGroups.get(i);
				if (selectedGroups.contains(cg)) {
					currentGroups.remove(cg);
					selectedGroups.remove(cg);
				} else {
					i++;
				}
			}
			// Example: current {A, B} and selected {B, C} leave current {A} and selected {C}; C
			// gains the contacts, A loses them and B is not touched.
			int selectedCnt = selectedGroups.size();
			for (int i = 0; i < selectedCnt; i++) {
				TagGroup tg = selectedGroups.get(i);
				tg.entries.addAll(tempList);
				MiniPageContactHelper.updateGroup(tg, true);
			}
			for (int i = 0; i < currentGroups.size(); i++) {
				TagGroup tg = currentGroups.get(i);
				// Removal matches entries through TagEntry.equals.
				tg.entries.removeAll(tempList);
				MiniPageContactHelper.updateGroup(tg, true);
			}
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * The activity handles configuration changes itself; the list gets 260dp in portrait and a
	 * third of the screen height in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (groupListView != null) {
			int height = getResources().getDisplayMetrics().heightPixels;
			float density = getResources().getDisplayMetrics().density;
			int width = getResources().getDisplayMetrics().widthPixels;

			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) groupListView
					.getLayoutParams();

			if (height > width) {
				lp.height = (int) (260 * density);
			} else {
				lp.height = height / 3;
			}
		}
	}
}
