/*
 * Shows the dual-relation timeline, with a header of posting buttons and a new-post notice.
 * getFeeds merges and sorts feeds cached under two ResourceDao keys. fetchFeeds pulls pages from
 * the server through PostListRequest and writes them back under the first key. The notice exists
 * twice, once inside the list header and once floating over the list; onScroll picks which copy
 * shows from newPostCount and the header's position, and hideNotification retracts them.
 * onActivityCreated starts locating and registers a receiver that reloads cached feeds, and
 * onDestroy undoes both, so the two must stay paired.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ValueAnimator;
import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.activity.WineRecordingActivity;
import com.quararex.youni.wine.api.PostListRequest;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LocationFeedTask;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.lbs.LocationInfo;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.modules.timeline.utils.NetworkUtils;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 时间线 => "双重关系"
 * 
 */
public class DualRelationTimelineFragment extends WineTimelineBaseFragment {
	private LocationHelper locationHelper;
	private HashSet<String> seenFeedIds;
	private HashSet<String> readFeedIds;

	/**
	 * Receives location fixes from locationHelper; each non-null fix while the fragment is
	 * attached starts a LocationFeedTask with its longitude and latitude, and 0.0 as the third
	 * value.
	 */
	private LocationHelper.LocationListener2 locationListener = new LocationHelper.LocationListener2() {
		@Override
		public void onLocation(Location location) {
			if (attachedContext != null && location != null) {
				LocationInfo locationInfo = new LocationInfo(location
						.getLongitude(), location.getLatitude(), 0.0);
				new LocationFeedTask(DualRelationTimelineFragment.this,
						locationInfo).execute(new Void[0]);
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected final List<WineResource> getFeeds() {
		ArrayList<WineResource> feeds = new ArrayList<WineResource>();
		appendCachedFeeds(feeds, "key_feed_timeline_dual_relation");
		appendCachedFeeds(feeds, "key_feed_timeline_dual_relation_upload_later");
		Collections.sort(feeds);
		return feeds;
	}

	/**
	 * Adds one WineResource per cursor row for the given key, in cursor order; it adds nothing
	 * when detached or when the query returns no cursor.
	 */
	private void appendCachedFeeds(ArrayList<WineResource> list,
			String hashKey) {
		if (attachedContext == null) {
			return;
		}
		Cursor cursor = ResourceDao.queryResourcesByKey(attachedContext, hashKey);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				list.add(new WineResource(cursor));
			}
		} finally {
			// 结束后关闭cursor
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected final List<WineResource> fetchFeeds(final long updatedTime,
			final boolean isFirst) {
		List<WineResource> feeds = null;
		// 从activity里面获得网络连接问题
		final Activity activity = getActivity();
		if (activity == null || NetworkUtils.isNetworkAvailable(activity)) {
			// The second argument is 0 for the first load and 1 for any later one.
			PostListRequest request = PostListRequest.newFollowingOrgPost(updatedTime,isFirst?0:1);
			ResourceFeedResponse response = (ResourceFeedResponse) RequestDispatcher
					.sendSync(request, attachedContext);
			if (response.getResultCode() == 0) {
				feeds = new ArrayList();
				ArrayList<WineResource> data = response.getResults();
				if (updatedTime == 0) {
					ResourceDao.replaceResources(attachedContext,
							"key_feed_timeline_dual_relation", data);
				} else {
					ResourceDao.bulkInsertResources(attachedContext,
							"key_feed_timeline_dual_relation", data);
				}
				feeds.addAll(data);
			}
		} else {
			// Posting through runOnUiThread shows the toast on the UI thread whatever thread
			// fetchFeeds runs on.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,
							R.string.wine_netWork_not_available,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		return feeds;
	}

	@Override
	protected final String getEmptyText() {
		return getString(R.string.wine_empty_timeline);
	}

	@Override
	public void onResume() {
		super.onResume();
		((WineMainActivity) getActivity()).refreshDualRelation();
	}

	/**
	 * opsView is the list header built in createHeaderView; headerNotification and
	 * floatingNotification are the two copies of the notice, and headerText and floatingText are
	 * their labels.
	 */
	private View opsView, headerNotification, floatingNotification;
	private TextView headerText, floatingText;
	private ActionSheet actionSheet2;
	/**
	 * The notice height in pixels is 46 density-independent pixels, rounded; at density 2.0 that
	 * is 46*2+0.5=92.5, cast to 92. onScroll compares the header's bottom against it.
	 */
	private int notificationHeight;

	/**
	 * A tap on either notice copy clears the count, hides it with animation and switches the main
	 * activity to its LBS tab.
	 */
	private View.OnClickListener notificationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			newPostCount = 0;
			hideNotification(true);
			if (getActivity() instanceof WineMainActivity) {
				WineMainActivity mainActivity = (WineMainActivity) getActivity();
				mainActivity.showLbsTab();
			}
		}
	};

	/**
	 * Handles the three posting buttons and the close buttons on both notices. Text opens
	 * PublishActivity plainly, location opens it with is_open_location set, and album opens an
	 * action sheet whose choices go to actionSheetListener.
	 */
	private BaseWineClickListener opsClickListener = new BaseWineClickListener(
			DualRelationTimelineFragment.this) {
		@Override
		public void onAction(View v) {
			switch (v.getId()) {
			case R.id.btn_op_text: // 点击发微言
				Intent textIntent = new Intent(attachedContext,
						PublishActivity.class);
				startActivity(textIntent);
				break;
			case R.id.btn_op_album:
				Resources res = attachedContext.getResources();
				actionSheet2 = ActionSheet.newInstance(
						res.getStringArray(R.array.wine_op_image),
						actionSheetListener, null);
				actionSheet2.show(getFragmentManager());
				break;
			case R.id.btn_op_lbs:
				Intent lbsIntent = new Intent(attachedContext,
						PublishActivity.class);
				lbsIntent.putExtra("is_open_location", true);
				startActivity(lbsIntent);
				break;
			case R.id.timeline_notification:
				if (getActivity() instanceof WineMainActivity) {
					WineMainActivity mainActivity = (WineMainActivity) getActivity();
					mainActivity.showLbsTab();
				}
				newPostCount = 0;
				hideNotification(true);
				break;
			// Closing only hides the notice and clears the count; the tab is left as it is.
			case R.id.btn_close_notification:
				hideNotification(true);
				newPostCount = 0;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) super.onCreateView(inflater,
				container, savedInstanceState);
		View notification = inflater.inflate(
				R.layout.layout_timeline_notification, contentView, false);
		floatingNotification = notification;
		contentView.addView(floatingNotification);
		floatingNotification.setVisibility(View.GONE);
		notificationHeight = (int) (attachedContext.getResources()
				.getDisplayMetrics().density * 46.0F + 0.5F);
		setupCloseButton(floatingNotification);
		floatingNotification
				.setOnClickListener(notificationClickListener);
		floatingText = (TextView) notification
				.findViewById(R.id.text_notification);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int unreadCount = SharedPreferencesDatabaseImpl.getInstance().getInt(
				"wine_notification_unread_post_count",
				0);
		if (unreadCount > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.completeRefresh();
				}
			}, 500);
		}

		NotificationHelper.markAllPostNotificationsRead(attachedContext);
		locationHelper = new LocationHelper(
				attachedContext.getApplicationContext(), locationListener);
		locationHelper.startLocating();
		seenFeedIds = new HashSet();
		readFeedIds = new HashSet();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_NEW_FEED_POST_IN_BACKGROUND");
		filter.addAction("ACTION_NEW_FEED_POST_IN_BACKGROUND_COMPLETE");
		attachedContext.registerReceiver(feedPostReceiver, filter);
	}

	@Override
	protected final View createHeaderView() {
		LayoutInflater inflater = LayoutInflater.from(attachedContext);
		View opsView = inflater.inflate(R.layout.layout_wine_ops, listView,
				false);
		opsView.findViewById(R.id.btn_op_album).setOnClickListener(
				opsClickListener);
		opsView.findViewById(R.id.btn_op_lbs).setOnClickListener(
				opsClickListener);
		opsView.findViewById(R.id.btn_op_text).setOnClickListener(
				opsClickListener);
		this.opsView = opsView;
		headerNotification = opsView.findViewById(R.id.timeline_notification);
		setupCloseButton(headerNotification);
		headerNotification
				.setOnClickListener(notificationClickListener);
		headerText = (TextView) headerNotification
				.findViewById(R.id.text_notification);
		return opsView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (newPostCount > 0
				&& (firstVisibleItem > 1 || opsView.getBottom() <= notificationHeight)) {
			floatingNotification.setVisibility(View.VISIBLE);
			headerNotification.setVisibility(View.INVISIBLE);
		} else {
			floatingNotification.setVisibility(View.GONE);
			if (newPostCount > 0) {
				headerNotification.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Wires the close button of either notice copy to opsClickListener.
	 */
	private void setupCloseButton(View view) {
		View closeButton = view.findViewById(R.id.btn_close_notification);
		closeButton.setOnClickListener(opsClickListener);
	}

	/**
	 * When the floating notice is visible, it fades out over 250 ms and both copies are set GONE
	 * at once, whatever the animation flag says. Otherwise the header copy either collapses its
	 * height to 0 over 250 ms or is hidden immediately.
	 */
	private void hideNotification(final boolean animation) {
		if (floatingNotification == null) {
			return;
		}

		if (floatingNotification.getVisibility() == View.VISIBLE) {
			Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(250);
			alphaAnimation.setInterpolator(new DecelerateInterpolator());
			floatingNotification.setAnimation(alphaAnimation);
			floatingNotification.setVisibility(View.GONE);
			headerNotification.setVisibility(View.GONE);
		} else {
			if (animation) {
				// The layout-params height may be a constant such as WRAP_CONTENT rather than a
				// pixel size, while the animation runs from the measured getHeight value.
				final int originalHeight = headerNotification.getLayoutParams().height;
				ValueAnimator animator = ValueAnimator.ofInt(new int[] {
						headerNotification.getHeight(), 0 });
				animator.setDuration(250);
				animator.setInterpolator(new DecelerateInterpolator());
				animator
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								int height = (Integer) animator.getAnimatedValue();
								if (height == 0) {
									headerNotification.setVisibility(View.GONE);
									headerNotification.getLayoutParams().height = originalHeight;
								} else {
									ViewGroup.LayoutParams lp = headerNotification
											.getLayoutParams();
									// The notice's height in its layout params is set here and is
									// put back to its earlier value once the notice is hidden.
									lp.height = height;
									headerNotification.requestLayout();
								}
							}
						});
				animator.start();
			} else {
				headerNotification.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Count of unseen new posts; a positive value lets onScroll show a notice, and 0 keeps both
	 * copies from being brought back.
	 */
	private int newPostCount;

	private static final int FLAG_SELECT_IMAGE = 1;

	/**
	 * Ignored when detached or when backgroundUpdated is false. The count is stored even when it
	 * is 0 or negative, which stops onScroll from showing the notices. Only a positive count sets
	 * the text on both copies, shows the header copy and calls showLbsTabDelayed.
	 */
	public final void showNewPostNotice(int count, boolean backgroundUpdated) {
		if (attachedContext == null || !backgroundUpdated) {
			return;
		}
		newPostCount = count;
		if (count <= 0) {
			return;
		}
		final String text = attachedContext
				.getString(R.string.wine_your_friends_has_original);
		floatingText.setText(text);
		headerText.setText(text);
		headerNotification.setVisibility(View.VISIBLE);
		((WineMainActivity) getActivity()).tabController.showLbsTabDelayed();
	}

	/**
	 * Clears the count and hides the notice without the collapse animation, though a visible
	 * floating copy still fades.
	 */
	final void clearNewPostCount() {
		newPostCount = 0;
		hideNotification(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FLAG_SELECT_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Intent intent = new Intent(attachedContext,
							PublishActivity.class);
					intent.putExtras(data);
					startActivity(intent);
				}
			}
			break;
		}
	}

	/**
	 * Index 0 of the album sheet starts WineRecordingActivity. Index 1 opens
	 * MultiImageSelectActivity with no images preselected, and its result comes back to
	 * onActivityResult as FLAG_SELECT_IMAGE. Any other index does nothing.
	 */
	ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
		@Override
		public void onClick(ActionSheet actionsheet, int index) {
			if (index == 0) {
				startActivity(new Intent(attachedContext,
						WineRecordingActivity.class));
			} else if (index == 1) {
				Intent intent = new Intent(attachedContext,
						MultiImageSelectActivity.class);
				intent.putExtra("selected_image_count",
						0);
				startActivityForResult(intent, FLAG_SELECT_IMAGE);
			}
		}
	};

	/**
	 * Either background-posting action reloads the cached feeds with getFeeds in doInBackground.
	 * onPostExecute then swaps them into the shared feeds list and notifies the adapter, so local
	 * posts appear without a network fetch.
	 */
	private BroadcastReceiver feedPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_NEW_FEED_POST_IN_BACKGROUND".equals(action)
					|| "ACTION_NEW_FEED_POST_IN_BACKGROUND_COMPLETE"
							.equals(action)) {
				new BackgroundTask() {
					@Override
					protected Object doInBackground(Object... args) {
						return getFeeds();
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void onPostExecute(Object data) {
						List<WineResource> feeds = (List) data;
						super.onPostExecute(feeds);
						if (feeds != null) {
							DualRelationTimelineFragment.this.feeds.clear();
							DualRelationTimelineFragment.this.feeds.addAll(feeds);
							adapter.notifyDataSetChanged();
						}
					}
				}.execute(new Void[0]);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationHelper.clearCallback();
		NotificationHelper.resetUnreadPostCount();
		NotificationHelper.markAllPostNotificationsRead(attachedContext);
		attachedContext.unregisterReceiver(feedPostReceiver);
	}
}
