package com.quararex.youni.inbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.mms.ui.MessageDetailDialog;
import com.quararex.youni.modules.archive.ArchiveActivity;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.async.BackgroundTask;

import java.util.HashMap;

/**
 * The first tab of the main screen: every conversation, the phone's SMS and MMS threads and the
 * app's chat threads, newest first. A tap opens the chat, a long press offers blacklisting and
 * deleting; the footer opens the archive.
 */
public class InboxListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
	private static final int LOADER_CONVERSATION = 0;

	/** Strangers' threads go to the stranger box ("stranger_merger" holds "0" for on). */
	public static boolean strangerMerged;
	public static boolean isSelfMode;
	public static boolean filterByContactName;
	/** True while the tab is shown. */
	public static boolean isInboxActive;
	/** Numbers kept out of the stranger box, each followed by a space. */
	public static String specialPhones;
	/** Names shown for addresses instead of the contacts'; null until some are known. */
	public static HashMap<String, String> contactNames;
	static final HashMap<String, String> phoneIdMap = new HashMap<String, String>();
	private static boolean inboxEnabled = true;

	ServiceProxy networkApi;
	private ConversationAdapter adapter;
	private long excludedThreadId;
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList(InboxListFragment.this, true);
		}
	};

	public interface SelectionListener {
		void onCheckChanged(boolean checked);
	}

	static {
		reset();
	}

	/** Forgets the names and settings read so far; they are read again from the preferences. */
	public static void reset() {
		contactNames = null;
		phoneIdMap.clear();
		ConversationLoader.filter = null;
		specialPhones = AppContext.getPreference("stranger_merger_special_phone", "");
		strangerMerged = "0".equals(AppContext.getPreference("stranger_merger", "0"));
	}

	public static boolean isInboxEnabled() {
		return inboxEnabled;
	}

	public void setEnabled(boolean enabled) {
		inboxEnabled = enabled;
		refreshList(this, true);
	}

	public static void setMergeEnabled(boolean merge) {
		AppContext.putPreference("stranger_merger", merge ? "0" : "1");
		strangerMerged = merge;
	}

	void mergeStrangers() {
		EventLogger.logEvent(context, "stranger_merger", "setStrangerMerger");
		setMergeEnabled(true);
		refreshList(this, true);
	}

	void cancelStrangerMerge() {
		setMergeEnabled(false);
		refreshList(this, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ConversationAdapter(this);
		ListView listView = getListView();
		View footer = LayoutInflater.from(getActivity()).inflate(R.layout.view_tab_inbox_footer, listView, false);
		footer.findViewById(R.id.check_archive).setOnClickListener(new OpenArchiveClick(this));
		listView.addFooterView(footer);
		setListAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setOnItemLongClickListener(this);
		getLoaderManager().initLoader(LOADER_CONVERSATION, null, this);
		context.registerReceiver(refreshReceiver, new IntentFilter("com.quararex.youni.REFRESH_UI"));
		new Handler().post(new InitialRefresh(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		isInboxActive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInboxActive = false;
	}

	@Override
	public void onDestroyView() {
		if (context != null) {
			context.unregisterReceiver(refreshReceiver);
		}
		if (adapter != null) {
			adapter.clearData();
		}
		super.onDestroyView();
	}

	public ServiceProxy getServiceProxy() {
		return networkApi;
	}

	/** The thread that select-all leaves out: the wine robot's, which can't be selected. */
	public long getExcludedThreadId() {
		return excludedThreadId;
	}

	public void onWineRobotThread(long threadId) {
		excludedThreadId = threadId;
	}

	public void onRecordClicked(ConversationInfo record) {
		if (record != null) {
			MessageCountManager.ignoredThreadIds.remove(record.status);
		}
	}

	public void onUnknownContactClicked() {
		refreshList(this, true);
	}

	void onPhoneIdMapLoaded() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position >= adapter.getCount()) {
			return;
		}
		if (adapter.inSelectionMode) {
			adapter.toggleSelection(position);
			return;
		}
		if (strangerMerged && id == MessageCountManager.lastUpdateTime) {
			startActivity(new Intent(context, StrangerMessageBoxActivity.class));
			return;
		}
		ConversationInfo record = adapter.getRecordAt(position);
		if (record == null) {
			return;
		}
		onRecordClicked(record);
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("item", record);
		intent.putExtra("entrance", 0);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= adapter.getCount()) {
			return false;
		}
		final ConversationInfo record = adapter.getRecordAt(position);
		if (record == null) {
			return false;
		}
		new AlertDialog.Builder(context).setItems(new String[] {
				getString(R.string.menu_add_blacak_list), getString(R.string.menu_delete)
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					blockContact(InboxListFragment.this, record, true);
				} else {
					confirmDelete(record);
				}
			}
		}).show();
		return true;
	}

	private void confirmDelete(ConversationInfo record) {
		new AlertDialog.Builder(context).setTitle(R.string.inbox_delete_title)
				.setPositiveButton(R.string.inbox_ok, new RemoveConversationClick(this, record))
				.setNegativeButton(R.string.cancel, new DismissDialogClick(this))
				.setOnKeyListener(new SearchKeyBlocker(this)).show();
	}

	static void blockContact(InboxListFragment fragment, ConversationInfo contact, boolean block) {
		if (block && fragment.getFragmentManager() != null) {
			InboxListDialogFragment.showBlacklistDialog(fragment.getFragmentManager(), contact);
		}
	}

	/** Keys other than search keep their default handling in the list's dialogs. */
	static void handleDialogKey() {
	}

	/**
	 * Deletes the conversation's thread: the phone's threads have positive ids, the app's own
	 * threads negative ones.
	 */
	static void removeContact(InboxListFragment fragment, ConversationInfo contact) {
		if (fragment.context == null || contact == null) {
			return;
		}
		// the binder keeps a row's thread id in status (ConversationBinder.buildItem)
		long threadId = Long.parseLong(contact.status);
		Uri uri = threadId > 0
				? ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId)
				: ContentUris.withAppendedId(Threads.ThreadColumns.CONTENT_URI, threadId);
		try {
			fragment.context.getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshList(fragment, true);
	}

	static void onAllThreadsDeleted(final InboxListFragment fragment) {
		if (fragment.getActivity() != null) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshList(fragment, true);
				}
			});
		}
	}

	static void onDialogDismissed(InboxListFragment fragment) {
		refreshList(fragment, false);
	}

	/** Loads the list again; reloadAll also drops the names kept for the rows. */
	static void refreshList(InboxListFragment fragment, boolean reloadAll) {
		if (fragment.context == null) {
			return;
		}
		if (reloadAll) {
			ConversationBinder.clearCache();
		}
		fragment.getLoaderManager().restartLoader(LOADER_CONVERSATION, null, fragment);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ConversationLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	/**
	 * Confirm handler that removes the given contact's conversation.
	 */
	static final class RemoveConversationClick implements DialogInterface.OnClickListener {
		final InboxListFragment fragment;

		private final ConversationInfo contact;

		RemoveConversationClick(final InboxListFragment fragment,
				final ConversationInfo contact) {
			this.fragment = fragment;
			this.contact = contact;
		}

		@Override
		public final void onClick(final DialogInterface dialog, final int arg1) {
			// Delegates to the fragment, which owns the list state.
			InboxListFragment.removeContact(this.fragment, this.contact);
		}
	}

	/**
	 * Stranger-merge prompt: button 0 merges, any other button cancels and logs the cancel.
	 */
	static final class StrangerMergeClick implements DialogInterface.OnClickListener {
		final InboxListFragment fragment;

		StrangerMergeClick(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(final DialogInterface dialog,
				final int whichButton) {
			if (whichButton == 0) {
				this.fragment.mergeStrangers();
			} else {
				// Only the cancel choice is logged.
				EventLogger.logEvent(this.fragment.context, "stranger_merger",
						"cancelStrangerMerger");
				this.fragment.cancelStrangerMerge();
			}
		}
	}

	/**
	 * Settings menu handler that flips the option chosen by the button index.
	 */
	static final class SettingsMenuClick implements DialogInterface.OnClickListener {
		final InboxListFragment fragment;

		private final boolean enabled;

		private final boolean mergeEnabled;

		SettingsMenuClick(final InboxListFragment fragment,
				final boolean enabled, final boolean mergeEnabled) {
			this.fragment = fragment;
			this.enabled = enabled;
			this.mergeEnabled = mergeEnabled;
		}

		@Override
		public final void onClick(final DialogInterface dialog,
				final int whichButton) {
			// Index 0 toggles enabled, 1 toggles merging, and anything else counts as a dismiss.
			if (whichButton == 0) {
				this.fragment.setEnabled(!this.enabled);
			} else if (whichButton == 1) {
				// Merge setting is static, so it applies across fragment instances.
				InboxListFragment.setMergeEnabled(!this.mergeEnabled);
			} else {
				InboxListFragment.onDialogDismissed(this.fragment);
			}
		}
	}

	/**
	 * Rebuilds the shared phone-to-id map from a cursor off the main thread.
	 */
	static final class PhoneIdMapTask extends AsyncTask {
		final InboxListFragment fragment;

		PhoneIdMapTask(final InboxListFragment fragment) {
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

	/**
	 * Opens the archive screen from the inbox.
	 */
	static final class OpenArchiveClick implements View.OnClickListener {
		final InboxListFragment fragment;

		OpenArchiveClick(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(final View v) {
			// Uses the fragment context, which is non-null only while attached.
			final Intent intent = new Intent(this.fragment.context,
					ArchiveActivity.class);
			this.fragment.startActivity(intent);
		}
	}

	/**
	 * Reply handler for the message detail dialog: blocks the contact, then closes the dialog.
	 */
	static final class BlockContactReply implements MessageDetailDialog.ReplyListener {
		final InboxListFragment fragment;

		private final ConversationInfo contact;
		private final MessageDetailDialog dialog;

		BlockContactReply(final InboxListFragment fragment,
				final ConversationInfo mmsContact, final MessageDetailDialog dialog) {
			this.fragment = fragment;
			contact = mmsContact;
			this.dialog = dialog;
		}

		@Override
		public final void onReply() {
			// The true flag is passed as given to blockContact.
			InboxListFragment.blockContact(this.fragment, contact, true);
			dialog.dismiss();
		}
	}

	/**
	 * Dialog button handler that only dismisses the dialog.
	 */
	static final class DismissDialogClick implements DialogInterface.OnClickListener {
		final InboxListFragment fragment;

		DismissDialogClick(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(final DialogInterface dialog,
				final int whichButton) {
			dialog.dismiss();
		}
	}

	/**
	 * Toggles a checkable row itself and reports the new state to the listener.
	 */
	static final class CheckableRowClick implements View.OnClickListener {
		final InboxListFragment fragment;

		private final InboxListFragment.SelectionListener listener;

		CheckableRowClick(final InboxListFragment fragment,
				final InboxListFragment.SelectionListener listener) {
			this.fragment = fragment;
			this.listener = listener;
		}

		@Override
		public final void onClick(final View view) {
			final CheckedTextView view2cb = (CheckedTextView) view;
			if (view2cb.isChecked()) {
				view2cb.setChecked(false);
			} else {
				view2cb.setChecked(true);
			}
			// Reports the state after the toggle, so listeners see the new value.
			this.listener.onCheckChanged(view2cb.isChecked());
		}
	}

	static final class SearchKeyBlocker implements DialogInterface.OnKeyListener {
		final InboxListFragment fragment;

		SearchKeyBlocker(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final boolean onKey(final DialogInterface dialog,
				final int keyCode, final KeyEvent event) {
			// Consumes the search key so it cannot leave or disturb the dialog.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {// swallow the search key
				return true;
			}

			InboxListFragment.handleDialogKey();
			// Returns false so every other key keeps its default handling.
			return false;
		}
	}

	/**
	 * Refreshes the list once the fragment is attached, fetching the network API first.
	 */
	static final class InitialRefresh implements Runnable {
		final InboxListFragment fragment;

		InitialRefresh(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void run() {
			// Skipped when detached, since context is null then.
			if (this.fragment.context != null) {
				this.fragment.networkApi = ((AppContext) this.fragment.context.getApplicationContext())
						.getNetworkApi();
				InboxListFragment.refreshList(this.fragment, false);
			}
		}
	}

	/**
	 * Deletes every conversation off the main thread, then reports completion.
	 */
	static final class DeleteAllConversationsTask extends BackgroundTask {
		final InboxListFragment fragment;

		DeleteAllConversationsTask(final InboxListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			Void v = null;
			if (this.fragment.context != null) {
				try {
					// Delete errors are swallowed; completion is still reported.
					this.fragment.context.getContentResolver().delete(Telephony.Threads.CONTENT_URI, null, null);
				} catch (Exception e) {
				}
			}
			InboxListFragment.onAllThreadsDeleted(this.fragment);
			return v;
		}

	}
}
