package com.quararex.youni.activities;

import android.content.AsyncQueryHandler;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;

import com.quararex.youni.providers.YouniContracts;

/**
 * The contacts the user has been in touch with (times_contacted > 0), shown by NewContactsActivity.
 * The list is reloaded when a contact photo arrives or the favourites change (NewContactsFragment$4).
 */
public class NewContactsFragment extends ListFragment {

	private static final String SELECTION = "times_contacted > 0 AND contact_id > 0 ";

	AsyncQueryHandler queryHandler;
	private SimpleCursorAdapter adapter;
	private NewContactsFragment$4 receiver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[] { "display_name", "phone_number" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if (getActivity() == null) {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
				adapter.changeCursor(cursor);
				if (Boolean.TRUE.equals(cookie)) {
					getListView().setSelection(0);
				}
			}
		};
		receiver = new NewContactsFragment$4(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION");
		filter.addAction("com.quararex.youni.FAVORITE_UPDATED");
		getActivity().registerReceiver(receiver, filter);
		reload(true);
	}

	/** Queries the contacts again (token 1); scrollToTop moves the list back to its first row. */
	final void reload(boolean scrollToTop) {
		queryHandler.startQuery(1, scrollToTop, YouniContracts.ContactsTable.contactsUri,
				ContactsActivity.ContactColumns.projection, SELECTION, null, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}
}
