/*
 * Lets the user edit the list of contact groups. A background thread loads all groups, adds the
 * default groups from the UI preferences (saving any that are missing) and posts the list to the
 * handler as message 0; the adapter then receives a copy of it. The user can add a group, rename
 * it, set its members, or delete or clear it; each of these changes the adapter, and renames and
 * member changes are also recorded in changedGroups. Confirming runs ConfirmGroupThread, which
 * compares the adapter against loadedGroups to save, update and mark groups deleted, then posts
 * message 1 to return RESULT_OK and finish.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinipageGroupSettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Groups as loaded at start; the adapter works on a copy of this list, so comparing the two on
	 * confirm shows which groups were added and which were removed.
	 */
	private ArrayList<TagGroup> loadedGroups = new ArrayList<TagGroup>();
	/**
	 * Groups whose name or members were edited, each kept once, passed to updateGroup on confirm.
	 */
	private ArrayList<TagGroup> changedGroups = new ArrayList<TagGroup>();
	/**
	 * Default groups from preferences; these are cleared instead of deleted.
	 */
	private ArrayList<TagGroup> defaultGroups = new ArrayList<TagGroup>();
	/**
	 * Set by any activity result or by a delete, so leaving with back asks whether to discard.
	 */
	private boolean changed = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		PreferencesHelper.registerActivity(this);
		// Leaving by any path other than a successful confirm reports a cancel; only handler
		// message 1 sets RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_minipage_group_settings);
		listView = (ListView)findViewById(R.id.minipage_group_list);
		LayoutInflater inflater = LayoutInflater.from(this);
        View footer = inflater.inflate(R.layout.layout_list_foot_minipage_settings, null, false);
        ((TextView)footer.findViewById(R.id.minipage_foot_text)).setText(R.string.minipage_group_settings_add_group);
        addGroupButton = footer.findViewById(R.id.minipage_add_group);
        addGroupButton.setOnClickListener(this);
        // The footer follows the group rows, so its position equals the adapter count; onItemClick
        // relies on this to ignore it.
        listView.addFooterView(footer);
		// Holds no groups until handler message 0 supplies the loaded list.
		groupAdapter = new GroupSettingsAdapter(this, null);
		listView.setAdapter(groupAdapter);
		listView.setOnItemClickListener(this);
		
		settingsPanel = findViewById(R.id.minipage_group_settings_btn_panel);
		panelTitle = (TextView)findViewById(R.id.btn_panel_title);
		renameButton = (Button)findViewById(R.id.rename_group);
		deleteButton = (Button)findViewById(R.id.delete_group);
		settingsPanel.setOnClickListener(this);
		renameButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.set_group_member).setOnClickListener(this);
		
		// check select contact mode
		mobile = getIntent().getStringExtra("mobile");
		name = getIntent().getStringExtra("name");
		// A single "mobile" extra takes precedence; the parallel lists are read only when it is
		// absent.
		if (mobile == null) {
			mobileList = getIntent().getStringArrayListExtra("mobileList");
			nameList = getIntent().getStringArrayListExtra("nameList");
		}
		
		// start init thread
		progressDialog = new ProgressDialog(this);
		// Non-cancelable, so the list can't be edited before loading finishes.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread("InitMinipageGroupList") {
			@Override
			public void run() {
				ArrayList<TagGroup> groups = MiniPageContactHelper.getAllGroups();
				// Stored as a JSON array of objects: "id" becomes the group's title and "n" its
				// label; entries with an empty id are skipped.
				String defaultJson = PreferencesHelper.getUiPreferences(MinipageGroupSettingsActivity.this).getString("minipage_default_groups", null);
				if (defaultJson != null) {
					try {
						JSONArray defaultAry = new JSONArray(defaultJson);
						int N = defaultAry.length();
						JSONObject obj = null;
						TagGroup group = null;
						for (int i = 0; i < N; i++) {
							obj = defaultAry.optJSONObject(i);
							String id = obj.optString("id");
							String name = obj.optString("n");
							if (!TextUtils.isEmpty(id)) {
								group = new TagGroup();
								group.title = id;
								group.label = name;
								
								defaultGroups.add(group);
								// contains uses TagGroup equality. Missing defaults are saved now
								// and appended, so they count as loaded and are not saved again on
								// confirm.
								if (!groups.contains(group)) {
									MiniPageContactHelper.saveGroup(group, true);
									groups.add(group);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The list is handed to the UI thread, where the adapter and views are updated.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = groups;
				handler.sendMessage(msg);
			}
		}.start();
		
		ViewUtils.applyBackground(this, findViewById(R.id.root_activity_main), R.drawable.bg_greyline);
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
    	// Set for every result, including a cancel.
    	changed = true;
    	switch (requestCode) {
		// Request 1, new group: it gets only a label and starts with the contacts this screen was
		// opened for. It is absent from loadedGroups, so confirming saves it.
		case 1:
			if (resultCode == RESULT_OK) {
				String groupName = data.getStringExtra("new_group_name");
				TagGroup group = new TagGroup();
				group.label = groupName;
				ArrayList<TagEntry> members = new ArrayList<TagEntry>();
				// In list mode, mobileList[i] pairs with nameList[i]; both lists are indexed up to
				// mobileList's size.
				if (TextUtils.isEmpty(mobile)) {
					if (mobileList != null) {
						int N = mobileList.size();
						String m = null;
						String n = null;
						for (int i = 0; i < N; i++) {
							m = mobileList.get(i);
							n = nameList.get(i);
							members.add(new TagEntry(m, n));
						}
					}
				} else {
					members.add(new TagEntry(mobile, name));
				}
				group.entries = members;
				groupAdapter.addGroup(group);
				listView.invalidateViews();
			}
			break;
		// Request 2 renames the group whose panel was opened (selectedIndex).
		case 2:
			if (resultCode == RESULT_OK) {
				String groupName = data.getStringExtra("new_group_name");
				groupAdapter.renameGroup(selectedIndex, groupName);
				listView.invalidateViews();
				TagGroup g = groupAdapter.getGroup(selectedIndex);
				if (!changedGroups.contains(g))
					changedGroups.add(g);
			}
			break;
		// Request 3 receives parallel number and name arrays from the contact picker; they become
		// the selected group's new members.
		case 3:
			if (resultCode == RESULT_OK) {
				String[] keys = data.getStringArrayExtra("recipients_numbers");
				String[] names = data.getStringArrayExtra("recipients_names");
				ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
				for (int i = 0, len = keys.length; i < len; i++)
					entries.add(new TagEntry(keys[i], names[i]));
				groupAdapter.setGroupMembers(selectedIndex, entries);
				listView.invalidateViews();
				TagGroup g = groupAdapter.getGroup(selectedIndex);
				if (!changedGroups.contains(g))
					changedGroups.add(g);
			}
			break;
		default:
			break;
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (changed) {
				showDiscardDialog();
			} else {
				finish();
			}
			break;
		case R.id.ok:
			// Saves in the background; message 1 then closes the screen with RESULT_OK.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			new ConfirmGroupThread().start();
			break;
		case R.id.minipage_add_group:
			Intent intent = new Intent(this, MinipageCustomStringActivity.class);
			intent.putExtra("activity_title", getString(R.string.minipage_group_settings_add_group));
			// Limits the new group name to 6 characters in the string editor.
			intent.putExtra("word_limit", 6);
			startActivityForResult(intent, 1);
			break;
		case R.id.set_group_member:
			selectGroupMembers();
			break;
		case R.id.rename_group:
			intent = new Intent(this, MinipageCustomStringActivity.class);
			intent.putExtra("activity_title", getString(R.string.minipage_group_settings_rename_group));
			// Prefills the editor with the current label; the result arrives as request 2.
			intent.putExtra("activity_content", groupAdapter.getGroup(selectedIndex).label);
			startActivityForResult(intent, 2);
			settingsPanel.setVisibility(View.GONE);
			break;
		case R.id.delete_group:
			changed = true;
			// Default groups are only emptied and recorded as changed. Other groups leave the
			// adapter but stay in loadedGroups, so confirming marks them deleted.
			TagGroup group = groupAdapter.getGroup(selectedIndex);
			if (defaultGroups.contains(group)) {
				ArrayList<TagEntry> list = new ArrayList<TagEntry>();
				groupAdapter.setGroupMembers(selectedIndex, list);
				listView.invalidateViews();
				
				if (!changedGroups.contains(group))
					changedGroups.add(group);
			} else {
				groupAdapter.removeGroup(selectedIndex);
			}
			settingsPanel.setVisibility(View.GONE);
			listView.invalidateViews();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Clicks on the footer (position == count) are ignored here; the footer button has its own
		// click listener.
		if (arg2 < groupAdapter.getCount()) {
			TagGroup group = groupAdapter.getGroup(arg2);
			selectedIndex = arg2;
			settingsPanel.setVisibility(View.VISIBLE);
			panelTitle.setText(group.label);
			if (defaultGroups.contains(group)) {
				deleteButton.setText(R.string.minipage_group_settings_clear_group);
			} else {
				deleteButton.setText(R.string.minipage_group_settings_delete_group);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes an open panel first; only then does it offer to discard changes or
			// leave.
			if (settingsPanel.getVisibility() == View.VISIBLE) {
				settingsPanel.setVisibility(View.GONE);
			} else if (changed) {
				showDiscardDialog();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
    /**
     * Passes the current member keys to the picker, which returns the new selection as request 3.
     */
    private void selectGroupMembers() {
        Intent intent = new Intent(this, ContactSelectActivity.class);
        intent.putExtra("is_fitler", false);
        intent.putExtra("has_muc", false);
        ArrayList<TagEntry> members = groupAdapter.getGroupMembers(selectedIndex);
        int N = members.size();
        String[] users = new String[N];
        for (int i = 0; i < N; i++) {
        	users[i] = members.get(i).getKey();
        }
        intent.putExtra("recipients_numbers", users);
        startActivityForResult(intent, 3);
        settingsPanel.setVisibility(View.GONE);
    }
	
	/**
	 * The positive button leaves without saving, and the negative button saves via
	 * ConfirmGroupThread.
	 */
	private void showDiscardDialog() {
		new YNAlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_info)
				.setMessage(R.string.minipage_notify_changed_title)
				.setTitle(R.string.minipage_notify_changed_content)
				.setPositiveButton(R.string.minipage_notify_changed_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.minipage_notify_changed_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = new ProgressDialog(MinipageGroupSettingsActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.show();
						new ConfirmGroupThread().start();
					}
				}).show();
	}
    
    private ProgressDialog progressDialog;
    
	private ListView listView;
	private GroupSettingsAdapter groupAdapter;
	private View addGroupButton;
	private View settingsPanel;
	private TextView panelTitle;
	private Button renameButton;
	private Button deleteButton;
    private int selectedIndex;
    private String mobile;
    private String name;
    private ArrayList<String> mobileList;
    private ArrayList<String> nameList;
    
    /**
     * Writes the edits to storage off the UI thread, then posts message 1.
     */
    private final class ConfirmGroupThread extends Thread {
		public ConfirmGroupThread() {
			super("confirmGroupList");
		}

		@Override
		public void run() {
			ArrayList<TagGroup> groups = groupAdapter.getGroups();
			// Removes every group present in both lists, advancing i only when nothing was
			// removed. Example: loaded [A,B,C] and adapter [A,C,D] leave groups [D] to save and
			// loadedGroups [B] to mark deleted.
			for (int i = 0; i < loadedGroups.size(); ) {
				TagGroup g = loadedGroups.get(i);
				if (groups.contains(g)) {
					loadedGroups.remove(g);
					groups.remove(g);
				} else {
					i++;
				}
			}
			for (int i = 0, j = groups.size(); i < j; i++) {
				MiniPageContactHelper.saveGroup(groups.get(i), true);
			}
			// Renamed, re-membered or cleared groups are updated whether or not they were also
			// newly saved.
			for (int i = 0, len = changedGroups.size(); i < len; i++) {
				MiniPageContactHelper.updateGroup(changedGroups.get(i), true);
			}
			for (int i = 0, len = loadedGroups.size(); i < len; i++) {
				MiniPageContactHelper.markGroupDeleted(loadedGroups.get(i));
			}
			handler.sendEmptyMessage(1);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only the list is copied (ArrayList.clone is shallow), so the adapter and
				// loadedGroups share TagGroup objects; adds and removals show up only in list
				// membership.
				if (msg.obj instanceof ArrayList) {
					loadedGroups = (ArrayList<TagGroup>) msg.obj;
					ArrayList<TagGroup> cloneList = (ArrayList<TagGroup>) loadedGroups.clone();
					groupAdapter.setGroups(cloneList);
					listView.invalidateViews();
				}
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
				// Reached only after ConfirmGroupThread has finished writing.
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	};
}
