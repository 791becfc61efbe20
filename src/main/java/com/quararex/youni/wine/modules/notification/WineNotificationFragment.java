/*
 * Shows the user's notifications, leaving out post and forward events, newest first, in a list
 * backed by a private adapter. onCreateView must run before onActivityCreated. onActivityCreated
 * wires up the list, loads rows on a BackgroundTask and registers a ContentObserver on
 * WineNotificationTable.uri, so each change notified on that URI reloads the list until
 * onDestroyView unregisters it. The fragment and its adapter are given the same loaded list, so a
 * tapped position maps to the entry on screen. Taps open a user list, the timeline tab or a detail
 * screen depending on the action. The action sheet marks everything read or clears it through
 * NotificationHelper.
 */
package com.quararex.youni.wine.modules.notification;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.providers.WineNotificationContracts.WineNotificationTable;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.messageitem.WineMessage;

import java.util.ArrayList;
import java.util.List;

public class WineNotificationFragment extends WineBaseFragment implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener, ActionSheet.ActionSheetListener, WineMainActivity.OnMoreClickListener {

	private ListView notificationList;

	private List<NotificationEntry> notifications;

	/**
	 * Built with a null handler, so onChange runs on the thread that delivers the change; it only
	 * starts loadNotifications and touches no views itself.
	 */
	private ContentObserver contentObserver = new ContentObserver(null) {
		@Override
		public final void onChange(final boolean selfChange) {
			final String msg = "observer " + selfChange + " " + Thread.currentThread().getName();
			DebugLog.log();
			WineNotificationFragment.this.loadNotifications();
		}
	};

	private NotificationAdapter adapter;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		notificationList.setOnItemClickListener(this);
		notifications = new ArrayList<NotificationEntry>();
		// The adapter receives the same list object as notifications, and each later load replaces
		// both together.
		adapter = new NotificationAdapter(attachedContext, notifications);
		notificationList.setAdapter(adapter);
		loadNotifications();
		// Registered with notifyForDescendants false, so only changes notified on this exact URI
		// trigger a reload.
		getActivity().getContentResolver().registerContentObserver(WineNotificationTable.uri, false, contentObserver);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.wine_activity_notification, null);
		notificationList = (ListView) root.findViewById(R.id.wine_notification_list);
		View emptyEmptyView = root.findViewById(R.id.empty);
		// The empty view is shown while the adapter has no rows.
		notificationList.setEmptyView(emptyEmptyView);
		return root;
	}

	/**
	 * Queries on a BackgroundTask and hands the result to both the field and the adapter.
	 */
	private void loadNotifications() {
		new BackgroundTask() {

			@Override
			protected final Object doInBackground(final Object... params) {
				return queryNotifications();
			}

			@Override
			protected final void onPostExecute(final Object result) {
				@SuppressWarnings("unchecked")
				List<NotificationEntry> local = (List<NotificationEntry>) result;
				// Results that arrive after the fragment has lost its context, been detached or
				// started removal are dropped, so the adapter is never updated for a dead view.
				if (local != null && attachedContext != null && !isDetached() && !isRemoving()) {
					notifications = local;
					adapter.setNotifications(local);
				}
			}

		}.execute(new Void[0]);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume flushes pending settings and empties the stored unread id list on a
		// background task.
		NotificationHelper.resetNotificationCache(getActivity());
		new BackgroundTask() {

			@Override
			protected final Object doInBackground(Object... params) {
				AppContext.putPreference("wine_notification_unread_noti_ids", "");
				return null;
			}
		}.execute(new Void[0]);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onActivityCreated; without it the observer would keep
		// reloading after the view is gone.
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroyView();
	}

	/**
	 * Loader id 1 builds a cursor over the table, newest first. The EXISTS clause is true for
	 * every row once any 'post' row exists, so post and forward rows then match too; with no post
	 * rows only other actions match. Any other id gives null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		switch (id) {
		case 1:
			String s = "event_action not in('post','forward') ";
			String subQuery = " or exists (select 1 from winenotification b where b.event_action ='post' order by b.send_time limit 1)";
			String selection = s + subQuery;
			CursorLoader loader = new CursorLoader(getActivity(), WineNotificationTable.uri,
					WineNotificationTable.projection, selection, null, "send_time desc");
			return loader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
	}

	@Override
	public void onLoaderReset(final Loader loader) {
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Reads from the fragment's list, which is the list the adapter shows. The actor's name is
		// passed on as the resource name.
		NotificationEntry entry = notifications.get(position);
		String resourceId = entry.resourceId;
		String action = entry.action;
		String resourceName = entry.actorName;
		String notiId = entry.notiId;
		if ("follow".equals(action)) {
			NotificationHelper.openUserList(getActivity(), resourceId, action, resourceName, notiId);
		} else if ("post".equals(action)) {
			// Post notifications switch the main activity to its first tab and clear its unread
			// marker instead of opening a screen; outside WineMainActivity the tap does nothing.
			if (getActivity() instanceof WineMainActivity) {
				final WineMainActivity wineMainActivity = (WineMainActivity) getActivity();
				wineMainActivity.switchToTab(0);
				wineMainActivity.onUnreadCleared(false);
			}
		} else {
			NotificationHelper.openNotificationDetail(getActivity(), resourceId, action, resourceName, notiId);
		}
	}

	/**
	 * Offers mark-all-read at index 0 and clear-all at index 1; the choice comes back through
	 * onClick(ActionSheet, int).
	 */
	@Override
	public void onClick(final View v) {
		actionSheet = ActionSheet.newInstance(
				new String[] { getString(R.string.menu_wine_notification_set_all_read),
						getString(R.string.menu_wine_notification_clear) },
				WineNotificationFragment.this, null);
		actionSheet.show(getFragmentManager());
	}

	private ActionSheet actionSheet;

	@Override
	public void onClick(final ActionSheet actionSheet, final int index) {
		if (index == 0) { // set all read
			// A null id updates every row.
			NotificationHelper.markNotificationRead(attachedContext, null);
		} else if (index == 1) { // clear all
			NotificationHelper.clearAllNotifications(attachedContext);
		}
		// Runs for any index, so the unread marker is cleared even when neither item matched.
		if (getActivity() instanceof WineMainActivity) {
			WineMainActivity activity = (WineMainActivity) getActivity();
			activity.onUnreadCleared(false);
		}
	}

	/**
	 * Runs on the calling thread through the application's resolver and leaves out post and
	 * forward actions, the same filter countUnreadNotifications uses. Each row becomes an entry,
	 * and the cursor is closed even if reading throws. Returns null when there is no attached
	 * context, which onPostExecute ignores.
	 */
	private List<NotificationEntry> queryNotifications() {
		if (attachedContext == null) {
			return null;
		}

		final Cursor cursor = AppContext
				.getInstance()
				.getContentResolver()
				.query(WineNotificationTable.uri, WineNotificationTable.projection,
						"event_action not in('post','forward') ",
						null, "send_time desc");
		final List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					entries.add(new NotificationEntry(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}

	/**
	 * A copy of one row's values, so the adapter never holds an open cursor.
	 */
	private static final class NotificationEntry {

		public final String notiId;

		public final long sendTime;
		public final String eventSource;
		public final String action;
		public final String resourceType;
		public final String resourceId;
		public final String actorId;
		public final String actorName;
		public final String avatarUrl;
		public final int readFlag;
		public final String template;
		public final String localizedTemplate;

		/**
		 * Reads columns by position, so indices 0 to 11 must follow the column order of
		 * WineNotificationTable.projection used in the query.
		 */
		public NotificationEntry(final Cursor cursor) {
			notiId = cursor.getString(0);

			sendTime = cursor.getLong(1);
			eventSource = cursor.getString(2);
			action = cursor.getString(3);

			resourceType = cursor.getString(4);
			resourceId = cursor.getString(5);
			actorId = cursor.getString(6);

			actorName = cursor.getString(7);
			avatarUrl = cursor.getString(8);

			readFlag = cursor.getInt(9);

			template = cursor.getString(10);
			localizedTemplate = cursor.getString(11);
		}

	}

	/**
	 * Holds a row's child views on the row's tag, so recycled rows skip findViewById.
	 */
	private static final class NotificationItemViewHolder {

		public NotificationItemViewHolder() {
		}

		public NotificationItemViewHolder(final View root) {
			avatarView = (BasicLazyLoadImageView) root.findViewById(R.id.wine_notification_item_avatar);
			nameView = (TextView) root.findViewById(R.id.wine_notification_item_name);
			contentView = (TextView) root.findViewById(R.id.wine_notification_item_content);
			timeView = (TextView) root.findViewById(R.id.wine_notification_item_time);
			readFlagView = (ImageView) root.findViewById(R.id.wine_notification_item_read_flag);
			dividerView = root.findViewById(R.id.wine_notification_divider);
		}

		private BasicLazyLoadImageView avatarView;
		private TextView nameView;
		private TextView contentView;
		private TextView timeView;
		private ImageView readFlagView;
		private View dividerView;
	}

	/**
	 * Shows NotificationEntry items; setNotifications swaps in a new list and redraws.
	 */
	private static final class NotificationAdapter extends BaseAdapter {

		public NotificationAdapter(final Context context, final List<NotificationEntry> notifications) {
			items = notifications;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		private List<NotificationEntry> items;

		private LayoutInflater inflater;

		private Context context;

		public final void setNotifications(final List<NotificationEntry> notifications) {
			items = notifications;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(final int position) {
			// Returns the position itself rather than the entry; callers read entries from the
			// fragment's list.
			return position;
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {

			View root = null;
			NotificationItemViewHolder viewHolder = null;

			NotificationEntry entry = items.get(position);

			// A new row is inflated and its holder stored as the tag, while a recycled row reuses
			// the holder already on its tag.
			if (convertView == null) {
				root = inflater.inflate(R.layout.wine_notification_item, parent, false);
				viewHolder = new NotificationItemViewHolder(root);
				root.setTag(viewHolder);
			} else {
				root = convertView;
				viewHolder = (NotificationItemViewHolder) root.getTag();
			}

			viewHolder.avatarView.setPlaceholderResId(R.drawable.default_portrait);
			viewHolder.nameView.setText(entry.actorName);
			WineMessage wineMessage = new WineMessage();
			wineMessage.target = entry.eventSource;
			wineMessage.action = entry.action;
			wineMessage.resourceId = entry.resourceId;
			wineMessage.resourceType = entry.resourceType;
			wineMessage.sourceId = entry.actorId;
			wineMessage.sourceName = entry.actorName;
			wineMessage.sendTime = String.valueOf(entry.sendTime);
			wineMessage.sourcePic = entry.avatarUrl;
			wineMessage.text = entry.template;
			wineMessage.textEn = entry.localizedTemplate;
			// Passing "" as the actor name turns "{1}" into empty text and keeps the name out of
			// the fallback text, since the name has its own view.
			String text = NotificationHelper.buildNotificationText(context, wineMessage, entry.eventSource, "",
					entry.action, entry.resourceType);
			viewHolder.contentView.setText(text);

			String time = TimeFormatter.formatTime(entry.sendTime, context);
			viewHolder.timeView.setText(time);

			// The unread marker stays visible unless readFlag is exactly 1.
			if (entry.readFlag == 1) {
				viewHolder.readFlagView.setVisibility(View.GONE);
			} else {
				viewHolder.readFlagView.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(entry.avatarUrl)) {
				viewHolder.avatarView.loadUrl(entry.avatarUrl);
			}

			// 最后一条的位置和其他条目的分割线位置不一样
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.dividerView.getLayoutParams();
			// The last row clears both alignment rules (rule value 0) so its divider spans the
			// row, while other rows align the divider with the right-hand layout. Both branches
			// set the rules because a recycled row may carry the other setting.
			if (position == items.size() - 1) {
				params.addRule(RelativeLayout.ALIGN_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			} else {
				params.addRule(RelativeLayout.ALIGN_LEFT, R.id.wine_notification_right_layout);
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.wine_notification_right_layout);
			}
			return root;
		}
	}

}
