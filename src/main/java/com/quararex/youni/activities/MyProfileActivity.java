package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.minipage.EditTextActivity;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's own profile: the fields of the mini page (sex, birthday, city, company, schools,
 * contacts, interests...) in their sections, each opened in EditTextActivity. What is changed is
 * kept in the "minipage_my_profile_info" preference and sent to the mini page server.
 */
public class MyProfileActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String PROFILE_KEY = "minipage_my_profile_info";
	private static final String PERCENT_KEY = "minipage_my_profile_percent";

	private ArrayList<ProfileEntry[]> sections;
	/** Each row of the list: its section and its place in the section. */
	private final ArrayList<int[]> rows = new ArrayList<int[]>();
	private int editedSection = -1;
	private TextView percentView;
	private BaseAdapter adapter;

	/** The saved profile, in sections, as the server sent it or this screen saved it. */
	public static ArrayList<ProfileEntry[]> loadSections(Context context) {
		return MiniPageManager.parseProfileFieldGroups(
				ActivityStack.getUiPreferences(context).getString(PROFILE_KEY, ""));
	}

	/**
	 * The default fields in their sections, each with the saved value where there is one. Saved
	 * fields the defaults don't know come last, in a section of their own.
	 */
	public static ArrayList<ProfileEntry[]> mergeSections(ArrayList<ProfileEntry[]> saved,
			ArrayList<ProfileEntry[]> defaults) {
		HashMap<String, ProfileEntry> values = new HashMap<String, ProfileEntry>();
		ArrayList<ProfileEntry> order = new ArrayList<ProfileEntry>();
		for (ProfileEntry[] section : saved) {
			for (ProfileEntry e : section) {
				if (e != null && e.key != null) {
					values.put(e.key, e);
					order.add(e);
				}
			}
		}
		ArrayList<ProfileEntry[]> merged = new ArrayList<ProfileEntry[]>();
		for (ProfileEntry[] section : defaults) {
			ProfileEntry[] out = new ProfileEntry[section.length];
			for (int i = 0; i < section.length; i++) {
				ProfileEntry value = values.remove(section[i].key);
				if (value == null) {
					out[i] = section[i];
				} else {
					out[i] = new ProfileEntry();
					out[i].key = section[i].key;
					out[i].value1 = TextUtils.isEmpty(value.value1) ? section[i].value1 : value.value1;
					out[i].value2 = value.value2;
					out[i].value3 = value.value3;
				}
			}
			merged.add(out);
		}
		ArrayList<ProfileEntry> rest = new ArrayList<ProfileEntry>();
		for (ProfileEntry e : order) {
			if (values.containsKey(e.key)) {
				rest.add(e);
			}
		}
		if (!rest.isEmpty()) {
			merged.add(rest.toArray(new ProfileEntry[rest.size()]));
		}
		return merged;
	}

	/** The form the profile preference keeps: one section of all the fields. */
	public static String toSaveString(ProfileEntry[] entries) {
		return "[" + MiniPageManager.profileFieldsToJson(entries) + "]";
	}

	/** 1 male, 2 female, 0 unknown. */
	public static int getSexCode(Context context) {
		return MiniPageManager.getGenderCode(context,
				ActivityStack.getUiPreferences(context).getString(PROFILE_KEY, ""));
	}

	/**
	 * Keeps how much of the profile is filled in, in percent.
	 */
	public static void savePercentage(Context context) {
		int[] counts = countFilled(mergeSections(loadSections(context),
				MiniPageManager.getDefaultProfileFields(context)));
		int percent = counts[1] == 0 ? 0 : 100 * counts[0] / counts[1];
		ActivityStack.getUiPreferences(context).edit().putInt(PERCENT_KEY, percent).commit();
	}

	/** The filled fields and all fields. */
	private static int[] countFilled(ArrayList<ProfileEntry[]> sections) {
		int filled = 0;
		int total = 0;
		for (ProfileEntry[] section : sections) {
			for (ProfileEntry e : section) {
				total++;
				if (!TextUtils.isEmpty(e.value2)) {
					filled++;
				}
			}
		}
		return new int[] { filled, total };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		findViewById(R.id.back).setOnClickListener(this);
		percentView = (TextView) findViewById(R.id.progress_text);
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				int[] row = rows.get(position);
				return sections.get(row[0])[row[1]];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				ProfileEntry entry = (ProfileEntry) getItem(position);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.value1);
				((TextView) convertView.findViewById(android.R.id.text2)).setText(entry.value2);
				return convertView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		load();
	}

	private void load() {
		sections = mergeSections(loadSections(this), MiniPageManager.getDefaultProfileFields(this));
		rows.clear();
		for (int s = 0; s < sections.size(); s++) {
			for (int i = 0; i < sections.get(s).length; i++) {
				rows.add(new int[] { s, i });
			}
		}
		int[] counts = countFilled(sections);
		percentView.setText(getString(R.string.minipage_percent,
				counts[1] == 0 ? 0 : 100 * counts[0] / counts[1]));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int[] row = rows.get(position);
		ProfileEntry[] section = sections.get(row[0]);
		String[] data = new String[section.length];
		for (int i = 0; i < section.length; i++) {
			data[i] = section[i].toJsonString();
		}
		int[] counts = countFilled(sections);
		editedSection = row[0];
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("index", row[1]);
		intent.putExtra("percent_curr", counts[0]);
		intent.putExtra("percent_total", counts[1]);
		startActivityForResult(intent, 1);
	}

	/**
	 * The edited section comes back whole; the profile is saved and sent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != RESULT_OK || data == null || editedSection < 0) {
			return;
		}
		String[] edited = data.getStringArrayExtra("data");
		if (edited == null) {
			return;
		}
		ProfileEntry[] section = new ProfileEntry[edited.length];
		for (int i = 0; i < edited.length; i++) {
			section[i] = ProfileEntry.fromJson(edited[i]);
		}
		sections.set(editedSection, section);
		ArrayList<ProfileEntry> all = new ArrayList<ProfileEntry>();
		for (ProfileEntry[] s : sections) {
			for (ProfileEntry e : s) {
				all.add(e);
			}
		}
		ProfileEntry[] entries = all.toArray(new ProfileEntry[all.size()]);
		ActivityStack.getUiPreferences(this).edit().putString(PROFILE_KEY, toSaveString(entries)).commit();
		savePercentage(this);
		String phone = AccountUtils.getSelfPhoneNumber();
		MiniPageManager.updateProfileField(this, phone,
				"[" + MiniPageManager.buildUpdateProfileJson(phone, section, true) + "]", null);
		setResult(RESULT_OK);
		load();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
}
