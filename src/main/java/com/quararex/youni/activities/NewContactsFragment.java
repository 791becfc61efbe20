package com.quararex.youni.activities;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;

import com.quararex.youni.providers.YouniContracts;

/**
 * The contacts the user has been in touch with (times_contacted > 0), shown by NewContactsActivity.
 * The list is reloaded when a contact photo arrives or the favourites change (ContactsChangedReceiver).
 */
public class NewContactsFragment extends ListFragment {

	private static final String SELECTION = "times_contacted > 0 AND contact_id > 0 ";

	AsyncQueryHandler queryHandler;
	private SimpleCursorAdapter adapter;
	private ContactsChangedReceiver receiver;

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
		receiver = new ContactsChangedReceiver(this);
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

	/**
	 * 广播；在根据download异步，还有收藏状态改变，来重新刷新
	 */
	static final class ContactsChangedReceiver extends BroadcastReceiver {

		final NewContactsFragment     fragment;

		ContactsChangedReceiver(final NewContactsFragment fragment) {
			super();
			this.fragment = fragment;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The literal is on the left so a null action is ignored rather than throwing; any other
			// action does nothing.
			if ("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION"
					.equals(action)) {
				this.fragment.reload(false);
			} else if ("com.quararex.youni.FAVORITE_UPDATED".equals(action)) {
				// Token 1 tags this reload for the handler; only rows contacted at least once and with
				// a positive contact_id are fetched.
				this.fragment.queryHandler.startQuery(1, null,
						YouniContracts.ContactsTable.contactsUri,
						ContactsActivity.ContactColumns.projection,
						"times_contacted > 0 AND contact_id > 0 ", null, null);
			}
		}
	}
}
