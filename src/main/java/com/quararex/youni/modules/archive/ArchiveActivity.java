/*
 * Lists archived messages as one row per session id and lets the user open, delete or restore a
 * session. onResume starts an asynchronous grouped query on Sms.CONTENT_URI, and
 * ArchiveQueryHandler hands the resulting cursor to ArchiveCursorAdapter, which resolves a name
 * and avatar for each row. Tapping a row opens ArchiveChatActivity. The context menu either
 * deletes a session's rows or restores them into message threads on a background thread. Both
 * delete and restore end with refreshArchive, which requeries the adapter's current cursor and so
 * relies on a cursor having already arrived from the query handler.
 */
package com.quararex.youni.modules.archive;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsArchiveActivity;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.providers.ArchiveDataStructs.Sms;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;
import com.sd.android.mms.data.ContactNameResolver;

public class ArchiveActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private static final String TAG = ArchiveActivity.class.getSimpleName();

	/**
	 * Columns of the per-session summary row, read elsewhere by position: 1 is the address, 2 the
	 * message count, 3 the date, 4 the sid, 5 is e_d1 (compared with "groupchat") and 6 is e_d2
	 * (used as the group id).
	 */
	private static final String[] SUMMARY_PROJECTION = new String[] {
			"_id", "address", "COUNT(*) AS sms_count", "date",
			"sid", "e_d1", "e_d2", "e_d3" };
	
	/**
	 * Full message columns that restoreArchive reads by position: 0 is protocol, 1 to 10 run from
	 * _id through servicecenter, 11 is e_d1 as the group marker, 12 is e_d2 as the group id and 13
	 * is e_d3 as the address stored for group rows.
	 */
	private static final String[] MESSAGE_PROJECTION = new String[] {
		"protocol",
		"_id",
		"thread_id",
		"address",
		"body",
		"date",
		"read",
		"type",
		"status",
		"subject",
		"servicecenter",
		"e_d1",
		"e_d2",
		"e_d3"
	};

	private ArchiveQueryHandler queryHandler;
	private View archiveButton;
	private View emptyHint;
	private ListView archiveList;
	private ArchiveCursorAdapter adapter;

	private ContactPhotoLoader avatarLoader;
	private AvatarLoader groupHelper;
    /**
     * Progress dialog of the running restore. It is dismissed when the restore finishes, on back
     * and in onDestroy.
     */
    ProgressDialog progressDialog;

	/**
	 * Set in onDestroy and read by the restore thread's UI callback, so that callback can skip
	 * showing a dialog on a destroyed activity.
	 */
	private boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_archive);

		ViewUtils.applyBackground(this, findViewById(R.id.root_view), R.drawable.profile_bottom_bg);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.setBtn).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
        // The restore-all button is hidden from the start, though onClick still handles it. The
        // archive button below is hidden the same way.
        findViewById(R.id.restore).setVisibility(View.GONE);
		((TextView) findViewById(R.id.archive_empty_hint)).setText(R.string.ar_fix_loading);

		avatarLoader = new ContactPhotoLoader(this, R.drawable.default_portrait);
		groupHelper = new AvatarLoader(this);

		archiveButton = findViewById(R.id.btn_archive);
		archiveButton.setOnClickListener(this);
        archiveButton.setVisibility(View.GONE);
		emptyHint = findViewById(R.id.empty_hint);
		archiveList = (ListView) this.findViewById(R.id.archive_list);
		// The empty hint takes the list's place whenever the adapter has no rows, which includes
		// the time before the first query returns.
		archiveList.setEmptyView(emptyHint);

		// Starts without a cursor; the query handler supplies one later.
		adapter = new ArchiveCursorAdapter(this, null, avatarLoader,
				groupHelper);
		archiveList.setAdapter(adapter);
		archiveList.setOnScrollListener(this);
		queryHandler = new ArchiveQueryHandler(getContentResolver());

		long lastArchiveTime = Long.parseLong(AppContext.getPreference("pref_archive_last_archive_time", "0"));

		archiveList.setOnItemClickListener(this);

		registerForContextMenu(archiveList);

		// only once an archive has been made before
		if (Long.parseLong(AppContext.getPreference("pref_archive_last_archive_time", "0")) != 0) {
			ArHelper.checkArchiveReminder(this);
		}

		mClearNotification();

	}

	private void mClearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(240);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The summary query runs only when the storage check returns 0. For any other result no
		// query starts and the hint keeps its loading text.
		final int re = ArHelper.checkArchiveStorage();
		switch (re) {
		case 0:
			// The selection lands inside the WHERE clause's parentheses, so it reads WHERE (0==0)
			// GROUP BY (sid). That yields one row per session, with COUNT(*) as its message count.
			// The query reruns on every resume.
			queryHandler.startQuery(0, null, Sms.CONTENT_URI,
					SUMMARY_PROJECTION, "0==0) GROUP BY (sid", null,
					"date DESC");
			break;
		default:
			break;
		}

		avatarLoader.resume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent so that later getIntent() calls see it; the list is not
		// reloaded.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the resume in onResume, so photo loading stops while the screen is not in
		// front.
		avatarLoader.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registered each time the activity starts; it is removed only in onDestroy.
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ActivityStack.unregisterActivity(this);

		destroyed = true;

        ArchiveHelper.dismissDialog(progressDialog);

		// changeCursor closes the previous cursor, so the summary cursor does not stay open after
		// destruction.
		adapter.changeCursor(null);

		avatarLoader.release();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
            ArchiveHelper.dismissDialog(progressDialog);
			finish();
			break;
        case R.id.restore:
            // A null session id makes restoreArchive select, and afterwards delete, every archived
            // message.
            this.restoreArchive(null);
            break;
		case R.id.btn_archive:
			ArHelper.showRangeDialog(this);

			EventLogger.logEvent(this,
					"archive_activity_archive", null);
			break;
		case R.id.setBtn: {
			Intent intent = new Intent(this, SettingsArchiveActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

			EventLogger.logEvent(this,
					"archive_activity_settings", null);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With a CursorAdapter, the item is the adapter's shared cursor already moved to the
		// clicked row.
		Object o = parent.getItemAtPosition(position);

		if (o != null) {
			Cursor cursor = (Cursor) o;

			if (cursor != null) {
				String number = cursor.getString(1);
				String type = cursor.getString(5);
				String groupId = cursor.getString(6);

				Intent intent = new Intent(this, ArchiveChatActivity.class);
				// For group sessions the summary's address column holds the group name and e_d2
				// holds the group id. The chat screen therefore gets the id as "number" and the
				// name separately.
				if ("groupchat".equals(type)) {
					intent.putExtra("number", groupId);
					intent.putExtra("group_name", number);
				} else {
					intent.putExtra("number", number);
				}

				startActivity(intent);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Photo loading pauses during a fling and resumes when the list is idle or being dragged.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			avatarLoader.pause();
		} else {
			avatarLoader.resume();
		}
	}

	private final class ArchiveQueryHandler extends AsyncQueryHandler {
		public ArchiveQueryHandler(ContentResolver resolver) {
			super(resolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			((TextView) findViewById(R.id.archive_empty_hint)).setText(R.string.archive_empty_hint);

			// changeCursor closes the cursor from any earlier query, which matters because
			// onResume issues a fresh query each time.
			adapter.changeCursor(cursor);

			if (cursor != null) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String number = cursor.getString(1);
					int count = cursor.getInt(2);
					long msgDate = cursor.getLong(3);
				}
			}

		}
	}

	private static final class ArchiveCursorAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ContactFinder contactInfoCache;
		private ContactPhotoLoader photoLoader;
		private AvatarLoader groupPhotoLoader;

		public ArchiveCursorAdapter(Context context, Cursor cursor,
				ContactPhotoLoader photoLoader, AvatarLoader groupHelper) {
			// The cursor argument is ignored, and auto-requery is off. Rows change only through
			// changeCursor or refreshArchive's explicit requery.
			super(context, null, false);
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.contactInfoCache = new ContactFinder(context);
			this.photoLoader = photoLoader;
			this.groupPhotoLoader = groupHelper;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.list_item_archive, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.photo = (ImageView) view.findViewById(R.id.contact_photo);
			holder.nameView = (TextView) view.findViewById(R.id.contact_name);
			holder.countView = (TextView) view.findViewById(R.id.sms_count);
			holder.dateView = (TextView) view.findViewById(R.id.date);

			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The shown name falls back in steps: the raw address first, then the matching
			// contact's non-empty display name, then the room's display name for group rows. For
			// example, a group row whose room is known shows the room name even if a contact
			// matched.
			String number = cursor.getString(1);
			int count = cursor.getInt(2);
			String groupType = cursor.getString(5);
			String date = TimeFormatter.formatDate(cursor.getLong(3), this.context);

			ViewHolder holder = (ViewHolder) view.getTag();

			ContactFinder.ContactInfo2 ci = ContactFinder.findContact(number);
			String contactName = number;
			// Stays 0 when no contact matches, and that 0 is passed to setPhoto unchanged.
			long contactId = 0;
			if (ci != null) {
				if (!TextUtils.isEmpty(ci.displayName)) {
					contactName = ci.displayName;
				}
				contactId = ci.id;
			}

			if ("groupchat".equals(groupType)) {
				String groupId = cursor.getString(6);
				this.groupPhotoLoader.loadRoomAvatar(groupId, holder.photo);

				RoomItem ri = RoomManager.getRoom(groupId);
				if (ri != null) {
					contactName = ri.getDisplayName(context);
				}

			} else {
				this.photoLoader.setPhoto(holder.photo, contactId, 0);
			}

			holder.nameView.setText(contactName);
			// A session of 12 messages shows "(12)". The date line is the ar_fix_until text
			// followed by the row's date as formatted by TimeFormatter.
			holder.countView.setText("(" + count + ")");

			holder.dateView.setText(context.getString(R.string.ar_fix_until)
					+ date);
		}

		/**
		 * Kept in each row view's tag, so bindView reuses the looked-up child views instead of
		 * searching for them again.
		 */
		private static final class ViewHolder {
			ImageView photo;
			TextView nameView;
			TextView countView;
			TextView dateView;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// getItem moves the shared adapter cursor to the pressed row before column 1 is read.
		Cursor cursor = (Cursor) adapter.getItem(position);

		String number = cursor.getString(1);
		
		String names = ContactNameResolver.getInstance().getContactName(this, number);
		// When the resolver returns exactly this name, the menu header uses the localized robot
		// name instead.
		if (names.equals("krobot_001")) {
			names = this.getString(R.string.youni_robot);
		}
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.archive_context_menu, menu);

		menu.setHeaderTitle(getString(R.string.ar_fix_history_sms, names));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean re = true;

		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		// Returns false for menus not built by the list, leaving them to other handlers.
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Cursor cursor = (Cursor) adapter.getItem(info.position);
		// The session id is copied now because the dialog callback runs later. By then the same
		// adapter cursor may have moved to another row or been requeried.
		final String selectedSid = cursor != null ? cursor.getString(4) : null;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			ArchiveHelper.showAlertDialog(this, getString(R.string.ar_fix_delete_dlg_desc),
					getString(R.string.archive_dlg_title),
					getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Between the menu choice and the confirmation the cursor may have
							// been closed or emptied, for example by a new query on resume. In
							// that case nothing is deleted.
							if (cursor != null && !cursor.isClosed()
									&& cursor.getCount() > 0) {
								String sessionId = selectedSid;
								// Removes every archived row of the session; refreshArchive then
								// requeries so its summary row disappears.
								ArchiveActivity.this.getContentResolver().delete(Sms.CONTENT_URI,
										"sid=?", new String[] { sessionId });

								refreshArchive();
							}

						}

					}, getString(R.string.alert_dialog_cancel), null);

			break;

		case R.id.menu_restore:

			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cursor != null && !cursor.isClosed()
                            && cursor.getCount() > 0) {
                        String sessionId = selectedSid;
                        // Restores only this session, and the same sid later selects the rows to
                        // delete once they have been copied back.
                        ArchiveActivity.this.restoreArchive(sessionId);
                    }
                }
            };

            ArchiveHelper.showAlertDialog(this,
                    getString(R.string.ar_fix_restore_dlg_desc),
                    getString(R.string.archive_dlg_title),
                    getString(R.string.ar_fix_restore), onClickListener,
                    getString(R.string.alert_dialog_cancel), null);
			break;

		default:
			break;
		}

		// re is always true at this point, so every list context item counts as handled, including
		// unknown ids.
		return re;
	}

	/********* Restore archive ***********/

	private void restoreArchive(final String sidorNull) {
        // Dismisses any earlier progress dialog first, so the field refers only to this restore's
        // dialog.
        ArchiveHelper.dismissDialog(progressDialog);
		progressDialog = ArchiveHelper.showProgressDialog(this, null, getString(R.string.ar_fix_restoring_now), true, false);
		
		// The query, inserts and delete all run off the main thread. Only the final dialog and the
		// refresh are posted back with runOnUiThread.
		new Thread() {
			public void run() {
				
				// cursor: sms accoring sid
				final ContentResolver cr = ArchiveActivity.this.getContentResolver();
				String sel = null;
				String[] selArgs = null;
				if(sidorNull != null) {
					sel = "sid=?";
					selArgs = new String[] { sidorNull };
				}
				// Sorted oldest first, so messages are inserted in date order and firstAddress is
				// the address of the oldest restored message.
				Cursor cursor = cr.query(Sms.CONTENT_URI, MESSAGE_PROJECTION, sel, selArgs, "date ASC");
				if (cursor != null){
					try {
						String firstAddress = null;
						String groupName = null;
						
						// Declared outside the loop, so its value carries over between rows. Group
						// rows set it again each time, while other rows fill it only when it is
						// still null and otherwise reuse the thread found for an earlier row.
						Long threadId = null;
						
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							long msgId = cursor.getLong(1);
							long msgThreadId = cursor.getLong(2);
							String address = cursor.getString(3);
							String body = cursor.getString(4);
							long date = cursor.getLong(5);
							int read = cursor.getInt(6);
							int type = cursor.getInt(7);
							int status = cursor.getInt(8);
							String subject = cursor.getString(9);
							String serviceCenter = cursor.getString(10);
							String protocol = cursor.getString(0);
							
							String idType = cursor.getString(11);
							String groupId = cursor.getString(12);
							String groupAddress = cursor.getString(13);
							
							ContentValues values = new ContentValues();
							
							// 如果是群组消息
							if (!TextUtils.isEmpty(idType) && "groupchat".equals(idType)) {
								// A positive stored thread id selects the system Telephony
								// threads. Otherwise the app's own Threads provider is used, and
								// the group id is also written to e_d2 of the inserted row.
								if (msgThreadId > 0) {
									threadId = Telephony.Threads.getOrCreateThreadId(ArchiveActivity.this.getApplicationContext(), groupId);
								} else {
									threadId = Threads.getOrCreateThreadId(ArchiveActivity.this.getApplicationContext(), groupId);
									values.put("e_d2", groupId);
								}
								// For group rows the archived address holds the group name, which
								// is kept for the final dialog, while e_d3 supplies the address
								// that is actually stored.
								groupName = address;
								address = groupAddress;
							}
							
							if (threadId == null) {
								if (msgThreadId > 0) {
									threadId = Telephony.Threads.getOrCreateThreadId(ArchiveActivity.this.getApplicationContext(), address);
								} else {
									threadId = Threads.getOrCreateThreadId(ArchiveActivity.this.getApplicationContext(), address);
								}
							}

							if (firstAddress == null) {
								firstAddress = address;
							}
							
							values.put("thread_id", threadId);
							values.put("address", address);
							values.put("subject", subject);
							values.put("body", body);
							values.put("date", date);
							values.put("read", read);
							values.put("type", type);
							values.put("status", status);
							values.put("service_center", serviceCenter);
							values.put("protocol", protocol);

							// Rows with a positive thread id go to the system SMS table. All
							// others go to the app's own message table, marked with e_d1 = "sms".
							if (threadId > 0) {
								cr.insert(Telephony.Sms.CONTENT_URI, values);
							} else {
								values.put("e_d1", "sms");
								cr.insert(Threads.YmsColumns.CONTENT_URI, values);
							}

						}
						
						// 恢复完成后把sms表内容删除
						final int deletedCount = ArchiveActivity.this.getContentResolver().delete(Sms.CONTENT_URI, sel, selArgs);
						
						// Non-group restores are named after the contact of the oldest message's
						// address. Group restores use the name from the last group row.
						if (groupName == null) {
							groupName = ContactNameResolver.getInstance().getContactName(ArchiveActivity.this.getApplicationContext(), firstAddress);
						}
						final String displayName = groupName;
						
						ArchiveActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The thread can finish after the activity is gone; in that case
								// the dialog and refresh are skipped, and onDestroy has already
								// dismissed the progress dialog.
								if (destroyed) {
									return;
								}
								ArchiveHelper.showAlertDialog(ArchiveActivity.this,
										ArchiveActivity.this.getString(R.string.ar_fix_restore_finished, deletedCount, displayName),
										ArchiveActivity.this.getString(R.string.archive_dlg_title),
										ArchiveActivity.this.getString(R.string.alert_dialog_ok), null);
								refreshArchive();

                                ArchiveHelper.dismissDialog(progressDialog);
							}
						});
						
					} finally {
						// The cursor is closed even if an insert or the delete throws.
						cursor.close();
					}
					
				}
			}
		}.start();
	}

	/**
	 * Requeries the adapter's current summary cursor in place only when the storage check returns
	 * 0; any other result leaves the list unchanged.
	 */
	public final void refreshArchive() {
		int re = ArHelper.checkArchiveStorage();
		switch (re) {
		case 0:
			adapter.getCursor().requery();
			break;
		}
	}

}
