/*
 * Shows the blacklist in a list and removes entries from it. Loading goes through
 * BlackListQueryHandler with token 0, which orders the rows with UnreadDateComparator via
 * sortCursor before giving them to the adapter. Removal starts from the confirm dialog or from the
 * result of the per-entry message screen and runs as a chain of async steps. Token 1 reads the
 * blocked messages and passes each to MessageSender.syncInbox, token 2 deletes those messages, and
 * token 3 deletes the blacklist row and then reloads the list. pendingBlockId, progressDialog and
 * the adapter's selected item are the state those steps share, while the static queryStatistics
 * separately counts blocked messages per blacklisted number and logs them.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.BlackListAdapter;
import com.quararex.youni.modules.BlackListAdapter.BlackListItem;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.BlacklistContract.Blacklist;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ViewUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBlackListActivity extends Activity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Column order matters: BlackerEntry.toRow builds values in this order for the MatrixCursor in
	 * sortCursor, and StatisticsQueryHandler reads blacker_phone by position 2.
	 */
	private static final String[] queryColumns = { "_id", "blacker_name",
			"blacker_phone", "blacker_rid" };
	private BlackListQueryHandler queryHandler;
	private ListView listView;
	private BlackListAdapter adapter;
	private TextView emptyText;
	private AvatarLoader imageLoader;
	/**
	 * Row id of the blacklist entry to delete, set from the message screen's result; when empty,
	 * the delete steps fall back to the adapter's selected item.
	 */
	private String pendingBlockId;
	private ImageView notifyIcon;
	/**
	 * Shown only while blocked messages are being restored before deletion; the token 3 delete
	 * callback dismisses it and clears the field.
	 */
	private ProgressDialog progressDialog;
	private TextView importText;
	/**
	 * Built with a Handler created during construction, so onChange is posted to the thread that
	 * creates the activity. It reruns the token 0 blacklist query whenever the message table
	 * changes.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public final void onChange(boolean arg0) {
			super.onChange(arg0);
			SettingsBlackListActivity.this.queryHandler.startQuery(0, null,
					Blacklist.CONTENT_URI, queryColumns, null, null, null);
			listView.invalidateViews();
		}
	};

	/**
	 * Builds the views, starts the first async blacklist load, and registers the observer that
	 * onDestroy unregisters.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_black_list);
		ViewUtils.setBackground(this, findViewById(R.id.windows),
				R.drawable.bg_greyline);
		// The preference key_display_over_blacklist_set_icon defaults to true, so the settings
		// badge shows until the settings button is tapped once.
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(SettingsBlackListActivity.this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				EventLogger.logEvent(SettingsBlackListActivity.this,
						"black_list", "settings", "click settings button");
				Intent intent = new Intent(SettingsBlackListActivity.this,
						SettingsBlackListSettingsActivity.class);
				SettingsBlackListActivity.this.startActivity(intent);
				// Hiding the badge and committing false together keeps it hidden on later
				// launches.
				if(SettingsBlackListActivity.this.notifyIcon.getVisibility() == View.VISIBLE) {
					SettingsBlackListActivity.this.notifyIcon.setVisibility(View.GONE);
					preferences.edit().putBoolean("key_display_over_blacklist_set_icon", false).commit();
				}
			}
		});
		importText = (TextView)findViewById(R.id.import_black_list);
		importText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsBlackListActivity.this,SettingsBlackListImportActivity.class);
				// Request code 0 routes the import screen's result to the re-query branch in
				// onActivityResult.
				SettingsBlackListActivity.this.startActivityForResult(intent, 0);
			}
		});
		notifyIcon = (ImageView)findViewById(R.id.setNotifyIv);
		if(preferences.getBoolean("key_display_over_blacklist_set_icon", true))
			notifyIcon.setVisibility(View.VISIBLE);
		else
			notifyIcon.setVisibility(View.GONE);
		imageLoader = new AvatarLoader(this, R.drawable.default_portrait);
		emptyText = (TextView) findViewById(R.id.empty_black_list);
		listView = (ListView) findViewById(R.id.list_black_list);
		// Starts with no cursor; the token 0 query callback fills it with the sorted rows.
		adapter = new BlackListAdapter(this, null, imageLoader);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		queryHandler = new BlackListQueryHandler(getContentResolver());
		queryHandler.startQuery(0, null, Blacklist.CONTENT_URI, queryColumns,
				null, null, null);
		// Watches the message table rather than the blacklist URI, including descendant URIs, so
		// message changes also refresh the list.
		getContentResolver().registerContentObserver(
				MessageTable.uri, true, observer);
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	/**
	 * Closes the adapter's current cursor and undoes what onCreate and onStart registered.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
		imageLoader.release();
		getContentResolver().unregisterContentObserver(observer);
		ActivityStack.unregisterActivity(this);
	}

	/**
	 * Resumes avatar loading paused in onPause, redraws rows, cancels the app notification whose
	 * id is the char constant widened to int, and resets the stored notification count to 0.
	 */
	protected void onResume() {
		super.onResume();
		imageLoader.resume();
		listView.invalidateViews();
		((NotificationManager) getSystemService("notification"))
				.cancel('\u2695');
		AppContext.putPreference("black_list_nofi_count", "0");
		
	}

	protected void onPause() {
		super.onPause();
		imageLoader.pause();
		
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Paired with the unregister in onDestroy.
	 */
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	/**
	 * Unlike the async load, this queries on the calling thread; it runs from the token 3 delete
	 * callback after an entry is removed.
	 */
	public final void reloadList() {
		Cursor cursor = getContentResolver().query(Blacklist.CONTENT_URI,
				queryColumns, null, null, null);
		if (cursor != null) {
			try {
				// An empty result clears the adapter and shows the empty-state views and
				// introduction.
				if (cursor.getCount() == 0) {
					adapter.changeCursor(null);
					findViewById(R.id.no_black_list).setVisibility(View.VISIBLE);
					emptyText.setText(R.string.empty_black_list);
					findViewById(R.id.black_list_introduction).setVisibility(
							View.VISIBLE);
				} else {
					// sortCursor closes the original cursor and returns a new MatrixCursor, so the
					// old adapter cursor is closed by hand and a fresh adapter is installed.
					cursor = sortCursor(cursor);
					if (adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
						adapter.getCursor().close();
					}
					adapter = null;
					adapter = new BlackListAdapter(this, cursor, imageLoader);
					listView.setAdapter(adapter);
				}
			} catch (Throwable e) {
				if ((cursor != null) && (cursor.getCount() == 0)) {
					cursor.close();
				}
				throw e;
			}
		}

		// Only an empty cursor is still open here; a non-empty one was replaced by the sorted copy
		// now owned by the adapter.
		if ((cursor != null) && (cursor.getCount() == 0)) {
			cursor.close();
		}
	}

	/**
	 * Dialog id 0 asks to confirm removing the selected entry; the checkbox, checked by default,
	 * chooses whether its blocked messages are restored first.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0: {
			final View view = View.inflate(this,
					R.layout.delete_thread_dialog_view, null);
			TextView messageView = (TextView) view.findViewById(R.id.message);
			messageView.setText(this.getString(R.string.remove_from_black_list_notification,
					new Object[] { adapter.getSelectedItem().getName() }));
			final CheckBox deleteLockedBox = (CheckBox) view
					.findViewById(R.id.delete_locked);
			deleteLockedBox.setText(R.string.resume_message);
			deleteLockedBox.setChecked(true);

			dialog = new YNAlertDialog.Builder(this)
					.setMessage(R.string.menu_remove_black_list)
					.setIcon(android.R.drawable.ic_dialog_alert).setView(view)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {
								public final void onClick(
										DialogInterface dialog, int which) {
									boolean isResume = deleteLockedBox
											.isChecked();
									BlackListItem item = adapter
											.getSelectedItem();
									// The selected item can be null by the time the button is
									// pressed; the toast reports the failed removal and no query
									// starts.
									if (item == null) {
										Toast
												.makeText(
														SettingsBlackListActivity.this,
														R.string.black_list_remove_fail_toast,
														0).show();
										return;
									}

									// Restoring is needed only when the entry has messages; with
									// none, the flow goes straight to deleting blocked messages
									// (token 2), which then deletes the blacklist row (token 3).
									if ((isResume)
											&& (item.getMessageCount() > 0)) {
										progressDialog = new ProgressDialog(
												SettingsBlackListActivity.this);
										progressDialog.setTitle("");
										progressDialog.setMessage("");
										progressDialog.setIndeterminate(true);
										progressDialog.setCancelable(false);
										progressDialog.show();
										queryHandler
												.startQuery(
														1,
														null,
														MessageTable.uri,
														MessageTable.projection,
														"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
														new String[] { item
																.getNumber() },
														null);
									} else {
										queryHandler
												.startDelete(
														2,
														null,
														MessageTable.uri,
														"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
														new String[] { item
																.getNumber() });
									}

									// Logs the number and the restore choice as "[number :
									// true|false]".
									EventLogger
											.logEvent(
													SettingsBlackListActivity.this,
													"black_list",
													"remove",
													"["
															+ item.getNumber()
															+ " : "
															+ isResume + "]");
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Consuming every key, back included, with setCancelable(false) means the
						// dialog only closes through its buttons.
						public final boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return true;
						}
					}).setCancelable(false).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	/**
	 * Request 0 is the import screen and request 1 is the per-entry message screen opened from
	 * onItemClick.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case 0:
		//返回数值-1说明有数值发生了改变，数值没有改变返回0
			if(resultCode == -1){
				// Reloads asynchronously through token 0 so newly imported entries appear.
				queryHandler.startQuery(0, null, Blacklist.CONTENT_URI, queryColumns,
						null, null, null);
			}
			break;
		case 1:
			// For request 1, a RESULT_OK with extras starts the same removal chain as the confirm
			// dialog, using the number and row id returned by the message screen.
			if ((resultCode == -1) && (data != null)) {
				boolean isRemoveBlackList = data.getBooleanExtra(
						"removeBlackList", false);
				// isResume defaults to true, so a result without that extra restores messages
				// before deleting them.
				boolean isResume = data.getBooleanExtra("isResume", true);
				String phoneNumber = data
						.getStringExtra("blacklist_phonenumber");
				String recipientId = data.getStringExtra("blacklist_id");
				// Counts matching blocked messages on this thread to decide whether the restore
				// step is needed; the cursor is closed right after counting.
				Cursor messageCursor = getContentResolver().query(MessageTable.uri,
						null,
						"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
						new String[] { phoneNumber }, null);
				int messageCount = 0;
				if (messageCursor != null) {
					try {
						messageCount = messageCursor.getCount();
					} catch (Throwable e) {
						if (messageCursor != null) {
							messageCursor.close();
						}
						throw e;
					}

				}

				if (messageCursor != null) {
					messageCursor.close();
				}

				// Stored before any async step starts, because the token 2 and token 1 callbacks
				// read it to build the blacklist row URI.
				pendingBlockId = recipientId;
				if (isResume) {
					if (messageCount > 0) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setTitle("");
						progressDialog.setMessage("");
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						queryHandler
								.startQuery(
										1,
										null,
										MessageTable.uri,
										MessageTable.projection,
										"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
										new String[] { phoneNumber }, null);
					} else {
						queryHandler
								.startDelete(
										2,
										null,
										MessageTable.uri,
										"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
										new String[] { phoneNumber });
					}

				} else {
					// Without restore, blocked messages are deleted directly; the token 2 callback
					// then removes the blacklist row.
					queryHandler
							.startDelete(
									2,
									null,
									MessageTable.uri,
									"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
									new String[] { phoneNumber });
				}

				EventLogger
						.logEvent(this, "black_list", "remove", "["
								+ phoneNumber + " : " + isResume + "]");
			}
			
		
			break;
		}
	}

	/**
	 * Pauses avatar loading only during a fling (state 2) and resumes it when scrolling is idle or
	 * touch-driven.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == 2) {
			imageLoader.pause();
		} else {
			imageLoader.resume();
		}
	}

	/**
	 * Copies every row into a TreeSet ordered by UnreadDateComparator, then writes them into a
	 * MatrixCursor with the same columns. The source cursor is always closed in finally, so
	 * callers must use the returned cursor.
	 */
	public final Cursor sortCursor(Cursor cursor) {
		Cursor sorted;
		try {
			UnreadDateComparator comparator = new UnreadDateComparator();
			// TreeSet keeps just one of two entries that compare equal; the comparator's id
			// tie-break keeps rows with distinct ids apart.
			TreeSet entries = new TreeSet(comparator);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor
						.getColumnIndex("blacker_name"));
				String phone = cursor.getString(cursor
						.getColumnIndex("blacker_phone"));
				String rid = cursor.getString(cursor.getColumnIndex("blacker_rid"));
				entries.add(new BlackerEntry(id, name, phone, rid));
			}

			Iterator iterator = entries.iterator();
			// getCount is still valid here because the source cursor is not closed until finally;
			// it only sizes the initial capacity.
			MatrixCursor matrixCursor = new MatrixCursor(queryColumns, cursor.getCount());
			while (iterator.hasNext()) {
				matrixCursor.addRow(((BlackerEntry) iterator.next()).toRow());
			}

			sorted = matrixCursor;
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}

		return sorted;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Opens the message screen for the tapped entry with request code 1; the "blacklist_id" extra
	 * comes back in the result and becomes pendingBlockId.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BlackListItem item = ((BlackListItem) adapter.getItem(position));
		String name = item.getName();
		String number = item.getNumber();
		String note = item.getNote();
		String rowId = item.getRowId();
		Intent intent = new Intent(this, SettingsBlackListMessageActivity.class);
		intent.putExtra("blacklist_phonenumber", number);
		intent.putExtra("blacklist_displayname", name);
		// The note value is sent under the recipient-id key, while the row id goes under
		// "blacklist_id".
		intent.putExtra("blacklist_recipient_id", note);
		intent.putExtra("blacklist_id", rowId);
		this.startActivityForResult(intent, 1);
	}

	/**
	 * Static entry point: it loads the blacklist phones and, through a second query in the
	 * handler, logs the blocked message count per number.
	 */
	public static void queryStatistics(ContentResolver contentResolver) {
		StatisticsQueryHandler handler = new StatisticsQueryHandler(
				contentResolver);
		handler.startQuery(0, null, Blacklist.CONTENT_URI, queryColumns, null,
				null, null);
	}

	/**
	 * Holds one blacklist row in memory so sortCursor can reorder it and write it back out.
	 */
	private final class BlackerEntry {
		protected int id;
		protected String name;
		protected String phone;
		protected String rid;

		public BlackerEntry(int id, String name, String phone, String rid) {
			this.id = id;
			this.name = name;
			this.phone = phone;
			this.rid = rid;
		}

		public final Object[] toRow() {
			Object[] row = new Object[] { Integer.valueOf(this.id), this.name,
					this.phone, this.rid };
			return row;
		}
	}

	/**
	 * Receives the async results for all four tokens: 0 loads the list, 1 restores blocked
	 * messages, 2 follows the message delete, and 3 follows the blacklist row delete.
	 */
	private final class BlackListQueryHandler extends AsyncQueryHandler {
		public BlackListQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			switch (token) {
			case 0: {
				// With no rows, the empty text and introduction are shown and the cursor is closed
				// because no adapter takes it.
				if (cursor.getCount() == 0) {
					emptyText.setText(R.string.empty_black_list);
					findViewById(R.id.black_list_introduction).setVisibility(
							0);
					cursor.close();
				} else {
					// changeCursor closes the adapter's previous cursor, and the sorted copy
					// replaces the original, which sortCursor has closed.
					cursor = sortCursor(cursor);
					adapter.changeCursor(cursor);
					findViewById(R.id.no_black_list).setVisibility(View.GONE);
				}

				break;
			}
			// Token 1 rows come from MessageTable.projection. Columns are read by fixed position,
			// so reordering that projection changes which value each setter gets.
			case 1: {
				if (cursor.getCount() > 0) {
					MessageSender messageSender = MessageSender.getInstance();
					while (cursor.moveToNext()) {
						MessageObject messageObject = new MessageObject();
						messageObject.setRead(true);
						// Each column sits in its own try, so a failing read leaves that one field
						// unset and the message is still synced.
						try {
							messageObject.setAddress(cursor.getString(4));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setStatus(cursor.getString(9));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setDate(Long.valueOf(cursor
									.getLong(7)));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setSubject(cursor.getString(5));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setBody(cursor.getString(2));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setPerson(cursor.getString(10));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setThreadId(cursor.getLong(11));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setYouniId(cursor.getString(12));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setMessageType(cursor.getString(6));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							messageObject.setType(cursor.getString(3));
						} catch (Exception e) {
							e.printStackTrace();
						}

						messageSender.syncInbox(messageObject);
					}

					// The query matched rows by PHONE_NUMBERS_EQUAL on a single number, so the
					// first row's receiver is used to delete all the blocked messages for that
					// number.
					cursor.moveToFirst();
					String phoneNumbers = cursor.getString(4);
					queryHandler
							.startDelete(
									2,
									cookie,
									MessageTable.uri,
									"message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)",
									new String[] { phoneNumbers });
				} else {
					// Matching messages may be gone by the time the query runs, so the message
					// delete is skipped and the blacklist row is removed directly as token 3.
					Uri blackNameuri = null;
					String recipientId = pendingBlockId;
					if (TextUtils.isEmpty(recipientId)
							&& (adapter.getSelectedItem() != null)) {
						recipientId = adapter.getSelectedItem().getRowId();
					}

					blackNameuri = Uri.withAppendedPath(Blacklist.CONTENT_URI,
							recipientId);
					queryHandler.startDelete(3, cookie, blackNameuri, null, null);
				}

				if (cursor != null) {
					cursor.close();
				}
			}
			}

		}

		/**
		 * Token 2 follows the message delete and starts the blacklist row delete; token 3 ends the
		 * removal chain.
		 */
		protected final void onDeleteComplete(int token, Object cookie,
				int result) {
			switch (token) {
			case 2: {
				Uri uri = null;
				// pendingBlockId wins when set; otherwise the row id of the adapter's selected
				// item is used, which covers the confirm-dialog path where pendingBlockId is not
				// assigned.
				String recipientId = pendingBlockId;
				if ((TextUtils.isEmpty(recipientId))
						&& (adapter.getSelectedItem() != null)) {
					recipientId = adapter.getSelectedItem().getRowId();
				}

				uri = Uri.withAppendedPath(Blacklist.CONTENT_URI, recipientId);
				queryHandler.startDelete(3, cookie, uri, null, null);
				break;
			}
			case 3: {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The blacklist backup and the synchronous reloadList run after the row is gone,
				// so both see the entry removed.
				BackupRestoreHelper.backupBlacklist(getApplicationContext());
				reloadList();
				break;
			}
			}

		}
	}

	/**
	 * Static handler used by queryStatistics. Token 0 turns the blacklist phones into a grouped
	 * count query on the message table, and token 1 logs the counts.
	 */
	private static final class StatisticsQueryHandler extends AsyncQueryHandler {
		public StatisticsQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		// quotes a phone number so it cannot alter the statement
		private static String toSqlLiteral(String value) {
			// A null phone becomes the SQL literal null, which matches nothing inside IN.
			return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
		}

		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			switch (token) {
			case 0: {
				// With no blacklist rows, nothing is queried or logged.
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					String[] values = new String[] { "message_receiver",
							"COUNT(*) AS COUNT" };
					// the selection closes the provider's parentheses to append a GROUP BY
					String selection = "message_black = 1) AND message_receiver IN("
							+ toSqlLiteral(cursor.getString(2));
					// The loop body is empty; each step appends ", " and the next escaped phone,
					// so two rows give "IN('a', 'b'".
					for (; cursor.moveToNext(); selection = new StringBuilder(String.valueOf(selection))
									.append(", ").append(toSqlLiteral(cursor.getString(2)))
									.toString()) {
					}
					selection = new StringBuilder(String.valueOf(selection))
							.toString()
							+ ") GROUP BY (message_receiver";
					// The cookie carries the blacklist row count so the token 1 callback can
					// report it as the sum.
					startQuery(1, new Integer(cursor.getCount()),
							MessageTable.uri, values, selection, null, null);
				}

				break;
			}
			// The result is built as "[sum : N]" followed by one "[number : count]" per grouped
			// row, e.g. "[sum : 2][123 : 4][456 : 1]".
			case 1: {
				if (cursor != null) {
					String count = "[sum : "
							+ ((Integer) cookie).intValue() + "]";
					while (cursor.moveToNext()) {
						String numbers = cursor.getString(0);
						count = new StringBuilder(String
								.valueOf(count)).append("[").append(
								numbers).append(" : ").append(
								cursor.getInt(1)).append("]")
								.toString();
					}

					EventLogger.logEvent(AppContext.getInstance(),
							"black_list", "statistics", count);
				}

				break;
			}
			}

			// Runs for both tokens, so each result cursor is closed here.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Orders blacklist entries for sortCursor using the unread_black_message preference, a JSON
	 * object keyed by normalized phone numbers whose values hold a "date".
	 */
	private final class UnreadDateComparator implements Comparator {
		private JSONObject unreadJson;

		/**
		 * If the stored text is not a valid JSON object, unreadJson stays null and every
		 * comparison falls back to id order.
		 */
		public UnreadDateComparator() {
			super();
			String json = AppContext.getPreference("unread_black_message", "");
			try {
				unreadJson = new JSONObject(json);
			} catch (JSONException e) {
				unreadJson = null;
			}
		}

		/**
		 * Entries with unread data come before those without, newer dates first, and ties fall
		 * back to ascending id. Example: A id 3 without unread data, B id 5 dated 200, and C id 7
		 * dated 100 sort as B, C, A.
		 */
		public final int compare(Object o1, Object o2) {
			BlackerEntry b1 = (BlackerEntry) o1;
			BlackerEntry b2 = (BlackerEntry) o2;
			int result;
			if (unreadJson == null)
				result = b1.id - b2.id;
			else {
				// Phones are normalized the same way as the preference keys so formatting
				// differences still find the unread entry.
				String n1 = ViewUtils.normalizeNumber(b1.phone);
				String n2 = ViewUtils.normalizeNumber(b2.phone);
				JSONObject o1Json = unreadJson.optJSONObject(n1);
				JSONObject o2Json = unreadJson.optJSONObject(n2);
				if ((o1Json == null) && (o2Json == null)) {
					result = b1.id - b2.id;
				} else if ((o1Json != null) && (o2Json == null)) {
					result = -1;
				} else if ((o1Json == null) && (o2Json != null)) {
					result = 1;
				} else {
					// The stored dates are compared as longs, so the newer unread date sorts first.
					long d1 = o1Json.optLong("date", 0L);
					// A missing "date" reads as 0, so it sorts after any unread entry with a
					// positive date.
					long d2 = o2Json.optLong("date", 0L);
					result = d2 > d1 ? 1 : (d2 < d1 ? -1 : 0);
					if (result != 0)
						;
					else {
						result = b1.id - b2.id;
					}

				}
			}
			return result;
		}


	}
}
