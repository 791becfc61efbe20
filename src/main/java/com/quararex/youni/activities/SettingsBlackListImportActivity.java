/*
 * Shows the user's conversation threads in a multi-select list so their senders can be added to
 * the blacklist in one batch. loadThreads asks a ConversationListLoader for threads, and
 * loadHandler binds the resulting cursor on the UI thread. On the first non-empty result, it
 * pre-checks rows that have no valid contact id and are not named in the enterprise config. Row
 * clicks keep the ListView checks, the adapter's selection, selectedItems and the confirm button
 * label in step. Confirming dialog 17 starts SaveBlackListThread, which drops numbers already
 * blacklisted, bulk-inserts the rest, backs up and reports to resultHandler, which shows a toast
 * and finishes.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.ConversationListLoader;
import com.quararex.youni.ConversationUnreadTracker;
import com.quararex.youni.mms.ui.Recipients.Recipient;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact2.InboxActions.InboxActionListener;
import com.quararex.youni.modules.contact2.InboxAdapter;
import com.quararex.youni.modules.contact2.ModeProvider;
import com.quararex.youni.modules.contacts2.MergedCursor;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBlackListImportActivity extends Activity implements OnScrollListener, OnItemClickListener,
		InboxActionListener, ModeProvider {

	public static final String[] THREAD_PROJECTION = { "_id", "date", "recipient_ids" };
	ListView listView;
	/**
	 * Once set to true, no shown code resets it, so every later load lists all threads and hides
	 * the footer.
	 */
	boolean showAll = false;
	InboxAdapter adapter;
	private AvatarLoader portraitLoader;
	private ConversationUnreadTracker contactLoader;
	private ProgressDialog progressDialog;
	View showAllFooter;
	private View emptyView; // 空窗
	private Handler resultHandler;
	/**
	 * Keyed by conv.status, mirroring the adapter's selection; restoreChecks re-checks rows from
	 * it, the dialog title shows its size, and SaveBlackListThread copies it.
	 */
	HashMap<String, ConversationInfo> selectedItems;
	/**
	 * Only the first non-empty cursor triggers automatic pre-selection; later loads, for example
	 * those started by the blacklist observer, restore checks from selectedItems instead.
	 */
	private boolean firstLoad = true;
	/**
	 * No shown code changes this value, and onItemClick only handles selection while it equals 1.
	 */
	private int choiceMode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_settings_black_list_import);

		this.portraitLoader = new AvatarLoader(this,
				R.drawable.default_portrait);
		this.contactLoader = new ConversationUnreadTracker(this);
		this.listView = (ListView) this.findViewById(R.id.list_inbox);
		// Multiple-choice mode makes the ListView keep each row's checked state, which onItemClick
		// reads after the toggle.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.emptyView = this.findViewById(R.id.empty);
		this.adapter = new InboxAdapter(this, null, this.portraitLoader,
				this.contactLoader);
		LayoutInflater inflater = LayoutInflater.from(this);
		this.showAllFooter = inflater
				.inflate(
						R.layout.activity_settings_black_list_import_show_all_threads,
						null, false);
		// The footer is added before setAdapter, because older platform versions reject
		// addFooterView once an adapter is set.
		this.listView.addFooterView(this.showAllFooter);
		this.listView.setFooterDividersEnabled(false);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnScrollListener(this);
		this.listView.setOnItemClickListener(this);
		// With descendants included, any change under the blacklist URI reloads the thread list,
		// including the rows SaveBlackListThread inserts; onDestroy unregisters it.
		this.getContentResolver().registerContentObserver(
				BlacklistContract.Blacklist.CONTENT_URI, true,
				this.threadsObserver);
		// loadThreads dereferences this loader, so it must be assigned before the first
		// loadThreads call at the end of onCreate.
		this.threadListLoader = new ConversationListLoader(this);
		this.findViewById(R.id.tab_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
			}
		});
		Button btnAdd = (Button) this.findViewById(R.id.btn_black_import);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventLogger.logEvent(SettingsBlackListImportActivity.this,
						"black_list", "add_click","batch import blacklist");
				showImportDialog();
			}
		});
		btnAdd.setTextAppearance(this, R.style.confirmNormal);
		this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Kept hidden until loadHandler binds a limited (not showAll) result.
		this.showAllFooter.setVisibility(View.GONE);
		this.showAllFooter.setClickable(true);
		// If the bound cursor is a MergedCursor, finishLoading(true) extends it in place with no
		// new query; any other cursor forces a requery, now with showAll true.
		this.showAllFooter.findViewById(R.id.show_all_threads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAll = true;
				if (adapter != null) {
					Cursor cursor = adapter.getCursor();
					if (cursor != null && cursor instanceof MergedCursor) {
						MergedCursor mc = (MergedCursor) cursor;
						mc.finishLoading(true);
						adapter.notifyDataSetChanged();
						showAllFooter.setVisibility(View.GONE);
						listView.setFooterDividersEnabled(false);
						listView.removeFooterView(showAllFooter);
					} else {
						reload();
					}
				}
			}
		});
		// Built on the main thread, so the message SaveBlackListThread posts from its worker
		// thread is handled where toasts and finish() are allowed.
		resultHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// arg1 is the bulkInsert count, and arg2 is the number left after the
					// duplicate filter. Success therefore means every new number went in;
					// anything less shows the failure toast, and both paths finish the activity.
					if (msg.arg1 == msg.arg2) {
						Toast.makeText(SettingsBlackListImportActivity.this,
								R.string.add_to_black_list_succeed,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(SettingsBlackListImportActivity.this,
								R.string.add_to_black_list_failed,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CANCELED);
						finish();
					}
					break;
				}
			}
		};
		selectedItems = new HashMap<String, ConversationInfo>();
		loadThreads();
		
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	/**
	 * removeDialog discards the cached dialog so onCreateDialog rebuilds it, and the title then
	 * counts the current selectedItems rather than the count from an earlier showing.
	 */
	protected final void showImportDialog() {
		if (adapter.getSelectedCount() != 0) {
			removeDialog(17);
			showDialog(17);
		}
	}

	@Override
	public final int getMode() {
		return this.choiceMode;
	}

	
	/**
	 * After a new cursor the same conversation can sit at a different row, so checks are cleared
	 * and set again by status key; for example, a selected thread moving from index 2 to 5 with no
	 * headers is re-checked at position 5.
	 */
	private void restoreChecks() {
		listView.clearChoices();
		int headerCount = this.listView.getHeaderViewsCount();
		int count = this.adapter.getCount();
		for (int i = 0; i < count; ++i) {
			int position = i + headerCount;
			ConversationInfo conv = (ConversationInfo) this.adapter.getItem(i);
			if (selectedItems.containsKey(conv.status)) {
				listView.setItemChecked(position, true);
			}
		}
	}

	public final void reload() {
		this.loadThreads();
	}

	private ContentObserver threadsObserver = new ContentObserver(
			new Handler()) {
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			loadThreads();
		}
	};

	private ConversationListLoader threadListLoader = null;

	/**
	 * The progress dialog appears only in limited mode, and only if one is not already showing, so
	 * repeated observer reloads don't stack dialogs; the result arrives in loadHandler.
	 */
	private void loadThreads() {
		if (!showAll) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, null,
						getString(R.string.black_list_progress_loading_threads),
						true, true);
			}
		}
		this.threadListLoader.query(loadHandler, showAll);
	}

	private Handler loadHandler = new Handler() {
		public final void handleMessage(final Message msg) {
			final Activity activity = SettingsBlackListImportActivity.this;
			if (activity == null || activity.isFinishing() || msg == null) {
				return;
			}

			// A limited query that returns null or no rows switches to showAll, closes the empty
			// cursor and queries again; the second result always takes the else branch because
			// showAll is now true, so this can't loop, and the open progress dialog is dismissed
			// there.
			if (!showAll && (msg.obj == null || ((Cursor) msg.obj).getCount() == 0)) {
				showAll = true;
				if (msg.obj != null && !((Cursor) msg.obj).isClosed()) {
					((Cursor) msg.obj).close();
				}
				reload();
			} else {
				// UI work is wrapped in runOnUiThread, which runs it at once when already on the
				// main thread and posts it otherwise.
				Runnable r = new Runnable() {
					public void run() {
						Cursor cursor = (Cursor) msg.obj;
						listView.setEmptyView(emptyView);

						// In showAll mode every thread is listed, so the show-all footer is
						// removed rather than just hidden.
						if (showAll) {
							showAllFooter.setVisibility(View.GONE);
							listView.setFooterDividersEnabled(false);
							listView.removeFooterView(showAllFooter);
						} else {
							showAllFooter.setVisibility(View.VISIBLE);
							listView.setFooterDividersEnabled(true);
						}

						adapter.changeCursor(cursor);
						if (cursor != null && cursor.getCount() > 0) {
							if (firstLoad) {
								firstLoad = false;
								int start = listView.getHeaderViewsCount();
								int count = adapter.getCount();
								JSONObject obj = null;
								// A missing or empty file, or JSON without a "list" object, leaves
								// obj null, and then every row without a valid contact id is
								// pre-checked.
								byte[] data = FileUtils2.readFile("/enterpriseList/enterpriseList.cfg");
								if (data != null && data.length > 0) {
									try {
										String string = new String(data);
										JSONObject unifyObj = new JSONObject(string);
										obj = unifyObj.getJSONObject("list");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								for (int i = 0; i < count; ++i) {
									int position = i + start;
									ConversationInfo conv = (ConversationInfo) adapter
											.getItem(i);
									// Rows whose contactId passes ViewUtils.isValid are never
									// pre-selected, whatever the config says.
									if(ViewUtils.isValid(conv.contactId)){
										continue;
									}
									// numbers listed in the enterprise config are not pre-selected
									if (obj == null 
											|| !obj.has(Recipient.normalizeNumber(conv.address))) {
										listView.setItemChecked(position, true);
										adapter.addSelected(conv.status);
										selectedItems.put(conv.status, conv);
									}
								}
								// The label becomes the OK text plus the count; with 3 rows
								// pre-checked it reads OK(3), and with 0 the button is disabled
								// and greyed.
								int count2 = adapter.getSelectedCount();
								String partOfText = "(" + count2 + ")";
								final Button btnAdd = (Button) findViewById(R.id.btn_black_import);
								btnAdd.setText(activity
										.getString(R.string.alert_dialog_ok)
										+ partOfText);
								if (count2 > 0) {
									btnAdd.setEnabled(true);
									btnAdd.setClickable(true);
									btnAdd.setTextAppearance(activity,
											R.style.confirmNormal);
								} else {
									btnAdd.setEnabled(false);
									btnAdd.setClickable(false);
									btnAdd.setTextAppearance(activity,
											R.style.confirmDisbale);
								}
							} else {
								restoreChecks();
							}
						}
						// The dialog is dismissed after every bind, including an empty showAll
						// result, which leaves the list showing emptyView.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				};

				activity.runOnUiThread(r);
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Avatar and unread loading is paused only during a fling and resumes on idle or touch
		// scrolling, so rows passing quickly don't start loads.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			this.portraitLoader.pause();
			this.contactLoader.pause();
		} else {
			this.portraitLoader.resume();
			this.contactLoader.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onPause() {
		super.onPause();
		this.contactLoader.pause();
		this.portraitLoader.pause();
		// Auto-refresh is switched off while the activity is not in the foreground and switched
		// back on in onResume.
		this.adapter.setAutoRefresh(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.contactLoader.resume();
		this.portraitLoader.resume();
		this.adapter.setAutoRefresh(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.portraitLoader.release();
		this.unregisterForContextMenu(this.listView);
		this.contactLoader.release();
		if (this.adapter != null) {
			this.adapter.changeCursor(null);
		}
		// The observer must be unregistered here, or blacklist changes would keep calling
		// loadThreads on a destroyed activity.
		this.getContentResolver().unregisterContentObserver(
				this.threadsObserver);
		
		ConversationListLoader.releaseLooper();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions count header views, so subtracting headerCount gives the adapter index; a
		// negative result means a header was clicked and is ignored.
		int headerCount = this.listView.getHeaderViewsCount();
		position -= headerCount;
		if (position >= 0) {
			ConversationInfo conv = (ConversationInfo) this.adapter
					.getItem(position);
			final Button btnAdd = (Button) findViewById(R.id.btn_black_import);
			if (this.choiceMode == 1) {
				// In multiple-choice mode the ListView toggles the check before calling this
				// method, so isItemChecked already gives the new state.
				if (listView.isItemChecked(position)) {
					this.adapter.addSelected(conv.status);
					this.selectedItems.put(conv.status, conv);
					int count = this.adapter.getSelectedCount();
					String partOfText2 = "(" + count + ")";
					btnAdd.setText(this.getString(R.string.alert_dialog_ok)
							+ partOfText2);
					btnAdd.setClickable(true);
					btnAdd.setEnabled(true);
					btnAdd.setTextAppearance(this, R.style.confirmNormal);
				} else {
					this.adapter.removeSelected(conv.status);
					this.selectedItems.remove(conv.status);
					// When the last row is unchecked the suffix stays empty, so the label reverts
					// to the plain OK text and the button is disabled.
					String partOfText2 = "";
					int count = this.adapter.getSelectedCount();
					if (count > 0) {
						partOfText2 = "(" + count + ")";
						btnAdd.setTextAppearance(this, R.style.confirmNormal);
					} else {
						btnAdd.setClickable(false);
						btnAdd.setEnabled(false);
						btnAdd.setTextAppearance(this, R.style.confirmDisbale);
					}
					btnAdd.setText(this.getString(R.string.alert_dialog_ok)
							+ partOfText2);
				}
				// Rows are redrawn so their selection look matches the adapter's updated set.
				this.adapter.notifyDataSetChanged();
				return;
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 17:
			// The key listener consumes every key, including back, and the dialog is not
			// cancelable, so only its two buttons close it; the positive button starts the save
			// thread and the result comes back through resultHandler.
			dialog = new YNAlertDialog.Builder(this)
					.setMessage(
							R.string.black_list_dialog_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.black_list_import_notification, selectedItems.size()))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EventLogger.logEvent(
											SettingsBlackListImportActivity.this,
											"black_list", "inbox-click");
									SaveBlackListThread thread = new SaveBlackListThread(
											resultHandler);
									thread.start();
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							return true;
						}
					})
					.setCancelable(false)
					.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * This thread works on its own copy of selectedItems, taken when it is created, and removes
	 * duplicates from that copy, so later changes to selectedItems do not affect it.
	 */
	private final class SaveBlackListThread extends Thread {

		Handler replyHandler;
		/**
		 * The copy is taken by this field initializer when the thread is constructed on the UI
		 * thread, before start() runs it.
		 */
		final HashMap<String, ConversationInfo> items = new HashMap<String, ConversationInfo>(
				selectedItems);

		public SaveBlackListThread(final Handler handler) {
			this.replyHandler = handler;
		}

		@Override
		public final void run() {
			// The selected addresses become a quoted IN list of sids; for example, sids 100 and
			// 200 yield blacker_sid IN ('100', '200'), since sqlEscapeString wraps each value in
			// single quotes.
			String phoneList = "";
			Iterator<ConversationInfo> iterator = items.values()
					.iterator();
			while (iterator.hasNext()) {
				ConversationInfo c = iterator.next();
				phoneList += DatabaseUtils.sqlEscapeString(String.valueOf(ViewUtils.toSid(c.address)));
				if (iterator.hasNext()) {
					phoneList += ", ";
				}
			}
			String where = "blacker_sid"
					+ " IN " + "(" + phoneList + ")";
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(
						BlacklistContract.Blacklist.CONTENT_URI,
						new String[] { "blacker_sid" }, where,
						null, null);
				int phoneColumn = cursor.getColumnIndex("blacker_sid");
				if (cursor.getCount() > 0) {
					// drop numbers that are already blacklisted
					while (cursor.moveToNext()) {
						String phone = cursor.getString(phoneColumn);
						Iterator<ConversationInfo> iterator2 = items
								.values().iterator();
						while (iterator2.hasNext()) {
							ConversationInfo c = iterator2.next();
							// The break means each row returned removes at most one selected
							// conversation, the first whose sid matches.
							if (phone.equals(ViewUtils.toSid(c.address))) {
								iterator2.remove();
								break;
							}
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// The count is taken after duplicates are dropped, so it can be 0 when every selected
			// number was already blacklisted, and bulkInsert then gets an empty array.
			int instertCount = items.size();
			ContentValues[] values = new ContentValues[instertCount];
			ConversationInfo[] infos = items.values().toArray(new ConversationInfo[0]);
			for (int i = 0; i < instertCount; i++) {
				values[i] = new ContentValues();
				values[i].put("blacker_rid", infos[i].memberNames);
				values[i].put("blacker_name",
						infos[i].displayName);
				values[i].put("blacker_phone",
						infos[i].address);
				values[i].put("blacker_sid",
						ViewUtils.toSid(infos[i].address));
			}
			// bulkInsert returns the number of rows inserted, and resultHandler compares that with
			// instertCount to choose the success or failure toast.
			int resultCount = getContentResolver().bulkInsert(
					BlacklistContract.Blacklist.CONTENT_URI, values);
			// The imported numbers are logged only when every row went in; two numbers are logged
			// as [a, b].
			if (resultCount == instertCount) {
				String phones = "[";
				for (int i = 0; i < instertCount; i++) {
					if (i != 0) {
						phones += ", ";
					}
					phones += infos[i].address;
				}
				phones += "]";
				EventLogger.logEvent(SettingsBlackListImportActivity.this,
						"black_list", "BlackListImport", phones);
			}
			// The blacklist backup runs whether or not the insert fully succeeded.
			BackupRestoreHelper.backupBlackContacts(getApplicationContext());
			
			// The what value 0 is the only case resultHandler handles.
			Message msg = replyHandler.obtainMessage(0);
			msg.arg1 = resultCount;
			msg.arg2 = instertCount;
			replyHandler.sendMessage(msg);
		}
	}

}
