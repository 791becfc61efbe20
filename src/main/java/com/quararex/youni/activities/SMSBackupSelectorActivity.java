/*
 * Lets the user pick SMS conversations from a multi-choice list and broadcasts the chosen thread
 * ids. onCreate wires the list, the adapter, the photo and unread loaders, and a
 * ConversationQueryHandler whose results arrive through uiHandler as a cursor for the adapter. Row
 * clicks and the select-all toggle change the adapter's selection set, then refresh the backup
 * button's label and clickability. The backup button broadcasts the selected ids and finishes.
 * Lifecycle callbacks and fling scrolling pause and resume both loaders, and onDestroy closes the
 * cursor and releases them.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.ConversationQueryHandler;
import com.quararex.youni.ConversationUnreadTracker;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact2.InboxAdapter;
import com.quararex.youni.modules.contact2.ModeProvider;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;

import java.lang.ref.WeakReference;

public class SMSBackupSelectorActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ModeProvider {

	private InboxAdapter threadAdapter;

	/**
	 * Read by uiHandler to check that the activity still exists before a query result is applied.
	 */
	private WeakReference<Context> activityRef;

	// Hands the queried conversation cursor to the list on the UI thread.
	private Handler uiHandler = new Handler() {

		public final void handleMessage(final Message msg) {

			final Context ref = activityRef.get();
			// When the activity is gone or finishing, nothing will take the cursor, so it is
			// closed here.
			if (ref == null || ((Activity) ref).isFinishing() || msg == null || msg.obj == null) {
				if (msg != null && msg.obj instanceof Cursor)
					((Cursor) msg.obj).close();
				return;
			}

			((Activity) ref).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					inboxList.setEmptyView(findViewById(R.id.empty));
					// From here the adapter holds the cursor, and onDestroy closes it.
					threadAdapter.changeCursor((Cursor) msg.obj);
				}
			});

		}
	};
	private ListView inboxList;
	private ContactPhotoLoader avatarLoader;
	private ConversationUnreadTracker thumbnailLoader;
	ConversationQueryHandler smsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_backup_selector);

		findViewById(R.id.sms_backup_all).setOnClickListener(this);
		findViewById(R.id.sms_backup).setOnClickListener(this);
		// The backup button starts unclickable and becomes clickable only once at least one
		// conversation is selected.
		findViewById(R.id.sms_backup).setClickable(false);
		findViewById(R.id.back).setOnClickListener(this);

		activityRef = new WeakReference<Context>(this);

		avatarLoader = new ContactPhotoLoader(this, R.drawable.default_portrait);
		thumbnailLoader = new ConversationUnreadTracker(this);
		thumbnailLoader.setMode(1);

		inboxList = (ListView) findViewById(R.id.list_inbox);
		// In multiple-choice mode the list toggles a row's checked state on each click, which
		// onItemClick then reads.
		inboxList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		threadAdapter = new InboxAdapter(this, null, avatarLoader, thumbnailLoader);
		threadAdapter.setChoiceMode(1);
		inboxList.setAdapter(threadAdapter);

		inboxList.setOnScrollListener(this);
		inboxList.setOnItemClickListener(this);
		thumbnailLoader.setListView(inboxList);

		smsObserver = new ConversationQueryHandler(this);
		smsObserver.setHandler(uiHandler);

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Closes whatever cursor the adapter holds when the activity ends.
		Cursor cursor = threadAdapter.getCursor();
		if (cursor != null) {
			cursor.close();
		}
		avatarLoader.destroy();
		thumbnailLoader.destroy();
		ConversationQueryHandler.shutdown();
		ActivityStack.remove(this);

	}

	@Override
	protected void onResume() {

		super.onResume();
		avatarLoader.resume();
		thumbnailLoader.resume();

	}

	@Override
	protected void onPause() {

		super.onPause();
		avatarLoader.pause();
		thumbnailLoader.pause();

	}

	@Override
	protected void onStart() {

		super.onStart();
		ActivityStack.add(this);

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Both loaders are paused only during a fling; idle or touch scrolling resumes them.
		if (scrollState == SCROLL_STATE_FLING) {
			avatarLoader.pause();
			thumbnailLoader.pause();

		}
		else {
			avatarLoader.resume();
			thumbnailLoader.resume();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {

		final ConversationInfo info = (ConversationInfo) threadAdapter.getItem(position);

		// The checked state already includes this click, so a checked row is added and an
		// unchecked one removed, keyed by its status value.
		if (inboxList.isItemChecked(position)) {
			threadAdapter.addSelected(info.status);
		}
		else {
			threadAdapter.removeSelected(info.status);
		}

		Button send = (Button) findViewById(R.id.sms_backup);
		if (threadAdapter.getSelectedCount() > 0) {
			// With three conversations selected, the label is formatted with 3 and the button
			// becomes clickable.
			send.setText(getString(R.string.sms_backup_selected, threadAdapter.getSelectedCount()));
			send.setClickable(true);
		}
		else {
			send.setText(R.string.sms_backup_no_selected);
			send.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.sms_backup_all:
				// The first tap selects every row and the next tap clears the selection, starting
				// from false.
				allSelected = !allSelected;
				if (allSelected) {
					Cursor cursor = threadAdapter.getCursor();
					if (cursor != null) {
						// Rewinding to before the first row lets the loop visit every row,
						// wherever the adapter left the cursor.
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							// Column 0 of each row is used as the selection key here.
							threadAdapter.addSelected(cursor.getString(0));
						}
					}
					((Button) v).setText(getString(R.string.tab_select_cancel));
				}
				else {
					threadAdapter.clearSelected();
					((Button) v).setText(getString(R.string.tab_select_all));
				}
				Button backup = (Button) findViewById(R.id.sms_backup);
				if (threadAdapter.getSelectedCount() > 0) {
					backup.setText(getString(R.string.sms_backup_selected, threadAdapter.getSelectedCount()));
					backup.setClickable(true);
				}
				else {
					backup.setText(R.string.sms_backup_no_selected);
					backup.setClickable(false);
				}

				// Redraws the visible rows so they reflect the changed selection set.
				inboxList.invalidateViews();
				break;
			case R.id.sms_backup:
				long[] threadIds = threadAdapter.getSelectedIds();
				// With nothing selected, the tap sends nothing and the screen stays open.
				if (threadIds.length > 0) {
					Intent intent = new Intent("com.quararex.youni.action_sms_selected");
					intent.putExtra("selected_thread_id", threadIds);
					sendBroadcast(intent);
					finish();
				}
				break;

		}

	}

	/**
	 * Tracks whether the last select-all tap selected rows or cleared them.
	 */
	private boolean allSelected;

	@Override
	public final int getMode() {

		return 1;
	}
}
