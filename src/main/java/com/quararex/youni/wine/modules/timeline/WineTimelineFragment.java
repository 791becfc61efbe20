/*
 * Shows the followed-posts timeline. fetchFeeds pulls a page from the server synchronously and
 * caches it under key_feed_timeline, replacing the cache when since is 0 and appending otherwise.
 * On refresh it merges locally pending uploads, then sorts the list. getFeeds rebuilds the same
 * list from the local cache alone. A local broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It patches the reward price of a matching post in the shared feeds
 * list and redraws the adapter.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.api.PostListRequest;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WineTimelineFragment extends WineTimelineBaseFragment {

	/**
	 * Finds the first loaded post whose non-null resourceId equals the broadcast one and copies
	 * only downloadAward.rewardUserPrice. The adapter is notified only when a match was found.
	 */
	private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			DebugLog.log();

			// 查找到相同的feed
			WineResource receivedFeed = (WineResource) intent.getSerializableExtra("feed");
			boolean isNeedChange = false;
			for (int index = 0; index < feeds.size(); index++) {
				WineResource feed = feeds.get(index);
				if (feed.resourceId != null && feed.resourceId.equals(receivedFeed.resourceId)) {
					isNeedChange = true;
					feed.downloadAward.rewardUserPrice = receivedFeed.downloadAward.rewardUserPrice;
					break;
				}
			}

			String message = "mFeedUpdateReceiver onReceive isNeedChange:" + isNeedChange;
			DebugLog.log();
			if (isNeedChange)
				adapter.notifyDataSetChanged();

		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.download_reward_feed_change");
		LocalBroadcastManager.getInstance(attachedContext).registerReceiver(feedUpdateReceiver, filter);
	}

	@Override
	protected final List<WineResource> fetchFeeds(long since, boolean toRefresh) {
		ArrayList<WineResource> feeds = null;
		// Passes 0 as the second argument when refreshing and 1 otherwise. A non-zero result code
		// makes the method return null rather than an empty list.
		ResourceFeedResponse response = (ResourceFeedResponse) RequestDispatcher.sendSync(PostListRequest
				.newFollowingPost(since, toRefresh ? 0 : 1), attachedContext);
		if (response.getResultCode() == 0) {
			feeds = new ArrayList<WineResource>();

			ArrayList<WineResource> results = response.getResults();

			// 先把通过接口拉取下来的帖子存起来(刷新时清除数据库之前缓存的旧数据)
			if (since == 0)
				ResourceDao.replaceResources(attachedContext, "key_feed_timeline", results);
			else
				ResourceDao.bulkInsertResources(attachedContext, "key_feed_timeline", results);

			feeds.addAll(results);

			// 当刷新时,需预先添加未上传成功的帖子
			if (toRefresh) {
				// A failure while reading local pending posts is swallowed, so the server page is
				// still returned. Rows added before the failure stay in the list. Cache
				// replacement depends on since, while this merge depends on toRefresh.
				try {
					loadCursorInto(feeds, "key_myself_timeline_upload_later");
				} catch (Exception e) {
					// 忽略本地未上传帖子的读取错误
				}
			}

			// 排序
			Collections.sort(feeds);

			// The unread count is reset only after a successful fetch.
			NotificationHelper.resetUnreadPostCount();

		}
		return feeds;
	}

	@Override
	protected final void onFeedsFetched() {
	}

	@Override
	protected final void onFeedsRefreshed() {
	}

	@Override
	protected final List<WineResource> getFeeds() {
		// Built from the local database only, with no network call: cached server posts first,
		// then pending uploads, then sorted in WineResource's natural order.
		ArrayList<WineResource> feeds = new ArrayList<WineResource>();

		loadCursorInto(feeds, "key_feed_timeline");
		loadCursorInto(feeds, "key_myself_timeline_upload_later");

		// 排序
		Collections.sort(feeds);
		return feeds;
	}

	/**
	 * Appends every row stored under key to feeds and marks each one as isBackgroundUploading only
	 * for the upload-later key. A null context or a null cursor leaves feeds unchanged. The cursor
	 * is closed even if building a WineResource throws.
	 */
	private void loadCursorInto(ArrayList<WineResource> feeds, String key) {
		// *if attachedContext is null just return
		if (null == attachedContext) {
			return;
		}
		Cursor cursor = ResourceDao.queryResourcesByKey(attachedContext, key);

		if (cursor == null) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		try {
			boolean isUploadLater = key.equals("key_myself_timeline_upload_later");
			while (cursor.moveToNext()) {
				WineResource feed = new WineResource(cursor);
				feed.isBackgroundUploading = isUploadLater;
				feeds.add(feed);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle argus = getArguments();
		// Refreshes when the needs_update preference is "1" or the arguments set
		// UPDATE_IMMEDIATELY. The flag is reset to "0" first, so a preference-triggered refresh
		// happens once.
		if ("1".equals(AppContext.getPreference("needs_update", "0"))
				|| (argus != null && argus.getBoolean("UPDATE_IMMEDIATELY", false))) {
			AppContext.putPreference("needs_update", "0");
			// 延迟刷新时间线
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					listView.completeRefresh();
				}
			}, 500L);
		}
		SharedPreferences sp = SharedPreferencesDatabaseImpl.getInstance();
		// 清除新动态红点标记
		sp.edit().putBoolean("wine_notification_wine_dot", false).commit();
		// commit writes the cleared dot flag synchronously before the activity's indicator is
		// cleared. The host must be a WineMainActivity, or this cast throws.
		WineMainActivity activity = (WineMainActivity) getActivity();
		activity.clearWineDot();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(AppContextHolder.getContext()).unregisterReceiver(feedUpdateReceiver);
	}

	@Override
	public final boolean canGoBack() {
		// When an action sheet exists and cancel() returns true, the back press is consumed here;
		// otherwise the base class decides.
		if (actionSheet == null) {
			return super.canGoBack();
		} else if (!actionSheet.cancel()) {
			return super.canGoBack();
		} else {
			return true;
		}
	}

	@Override
	protected final String getEmptyText() {
		return getString(R.string.wine_empty_timeline);
	}
}
