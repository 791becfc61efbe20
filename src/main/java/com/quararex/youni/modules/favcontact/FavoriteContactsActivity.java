package com.quararex.youni.modules.favcontact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.YouniService;

import java.util.ArrayList;

/**
 * Choosing the favourite contacts: every contact with a check box, the current favourites
 * ("phone_array") checked, a filter on name and number, and OK to keep the checked ones in the
 * order they were checked.
 */
public class FavoriteContactsActivity extends Activity implements AdapterView.OnItemClickListener {

	/** Columns as FavContactsAdapter reads them: 2 the name, 3 the number. */
	private static final String[] PROJECTION = { "_id", "contact_id", "display_name", "phone_number" };

	private FavContactsAdapter adapter;
	private EditText filterInput;
	private final ArrayList<String> selectedNumbers = new ArrayList<String>();
	private final ArrayList<String> selectedNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_contacts);

		adapter = new FavContactsAdapter(this, null);
		String[] favorites = getIntent().getStringArrayExtra("phone_array");
		if (favorites != null) {
			for (String number : favorites) {
				if (!TextUtils.isEmpty(number) && !selectedNumbers.contains(number)) {
					select("", number);
				}
			}
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnScrollListener(adapter);
		list.setOnItemClickListener(this);

		filterInput = (EditText) findViewById(R.id.search_input_et);
		filterInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.resetScrollIndex();
				query();
			}
		});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
		query();
	}

	/** What the filter holds, for the adapter to highlight. */
	public final String getFilterQuery() {
		return filterInput == null ? null : filterInput.getText().toString().trim();
	}

	private void query() {
		String filter = getFilterQuery();
		String selection = "contact_id > 0";
		String[] args = null;
		if (!TextUtils.isEmpty(filter)) {
			selection += " AND (display_name LIKE ? OR phone_number LIKE ? OR pinyin_name LIKE ?)";
			String like = "%" + filter + "%";
			args = new String[] { like, like, like };
		}
		Cursor cursor = getContentResolver().query(YouniContracts.ContactsTable.contactsUri, PROJECTION,
				selection, args, "pinyin_name ASC");
		adapter.changeCursor(cursor);
	}

	private void select(String name, String number) {
		selectedNumbers.add(number);
		selectedNames.add(name);
		adapter.addSelected(name, number, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		String name = cursor.getString(2);
		String number = cursor.getString(3);
		int index = selectedNumbers.indexOf(number);
		if (index >= 0) {
			adapter.removeSelected(selectedNames.get(index), number, 1);
			selectedNumbers.remove(index);
			selectedNames.remove(index);
		} else {
			select(name, number);
		}
		((CheckBox) view.findViewById(R.id.checkbox)).setChecked(index < 0);
	}

	/** Hands the checked numbers to the service, which stores them as the favourites. */
	private void save() {
		Intent intent = new Intent(this, YouniService.class);
		intent.setAction("action_update_favorite_contacts");
		intent.putExtra("phone_array", selectedNumbers.toArray(new String[selectedNumbers.size()]));
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.changeCursor(null);
	}
}
