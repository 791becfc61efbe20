package com.quararex.youni.inbox;

import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Rebuilds the shared phone-to-id map from a cursor off the main thread.
 */
final class InboxListFragment$8 extends AsyncTask {
	final InboxListFragment fragment;

	InboxListFragment$8(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return fillPhoneIdMap((Cursor[])params);
	}

	@Override
	protected final void onPostExecute(final Object result) {
		super.onPostExecute((Void) result);
		// The callback runs only while attached, since context is null after detach.
		if (this.fragment.context != null) {
			this.fragment.onPhoneIdMapLoaded();
		}
	}
	
	/**
	 * Maps column 1 to column 0; a later duplicate key overwrites the earlier id.
	 */
	private static Void fillPhoneIdMap(Cursor... params)
	{
		Cursor cursor = params[0];
		try {
			// Cleared first, so a null cursor leaves the map empty.
			InboxListFragment.phoneIdMap.clear();
			if (cursor != null) {
				// Stops early if the cursor is closed elsewhere during the scan.
				while (!cursor.isClosed() && cursor.moveToNext()) {
					InboxListFragment.phoneIdMap.put(cursor.getString(1), cursor.getString(0));
				}			
			}
		} catch (Exception e) {
		}		
		return null;
	}

}
