/*
 * Shows the trade feed of followed users and lets the user open their purchases or sales.
 * fetchFeeds loads a page from the server, caches it under "key_feed_trade_friends" and, on
 * refresh, merges in the locally stored upload-later items. getFeeds rebuilds the list from those
 * two cached keys alone, and both methods read the store through appendCursorItems and sort before
 * returning. A broadcast receiver registered in onCreate and removed in onDestroy reloads the
 * cached list when a background post starts or completes. The more action opens an action sheet,
 * and the chosen item starts TradeTimelineActivity with a fragment class name.
 */
package com.quararex.youni.wine.modules.trade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.quararex.qp.modules.transaction.PurchaseFragment;
import com.quararex.qp.modules.transaction.TransMySalesFragment;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.actions.FollowingFeedRequest;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TradeTimelineFragment extends WineTimelineBaseFragment
        implements ActionSheet.ActionSheetListener, WineMainActivity.OnMoreClickListener {

    /**
     * The sheet opened by the more action is kept here so canGoBack can cancel it.
     */
    private ActionSheet actionSheet3;

    @Override
    protected final List<WineResource> fetchFeeds(long sinceUpdatedTimeMs, boolean refresh) {
        // A refresh passes 0 as the second argument and any other load passes 1.
        FollowingFeedRequest request = FollowingFeedRequest.create(sinceUpdatedTimeMs, refresh ? 0 : 1);
        ResourceFeedResponse response = (ResourceFeedResponse) RequestDispatcher.sendSync(request, attachedContext);
        // Any non-zero result code makes the method return null instead of a list.
        if (response.getResultCode() == 0) {
            ArrayList<WineResource> resources = new ArrayList<WineResource>();
            ArrayList<WineResource> list = response.getResults();
            // A since-time of 0 means a first page, so the cached feed is replaced; later pages
            // are added to the cache.
            if (sinceUpdatedTimeMs == 0) {
                ResourceDao.replaceResources(attachedContext, "key_feed_trade_friends", list);
            } else {
                ResourceDao.bulkInsertResources(attachedContext, "key_feed_trade_friends", list);
            }
            resources.addAll(list);
            // Pending local uploads are merged only on refresh, so they are not added again with
            // every later page.
            if(refresh) {
                appendCursorItems(resources, "key_myself_trade_upload_later");
            }
            // Sorting uses WineResource's natural ordering, so server items and local items are
            // interleaved by that order rather than grouped by source.
            Collections.sort(resources);
            return resources;
        }
        return null;
    }

    /**
     * Reads only from the local store with no network request, which is why the receiver can call
     * it after a background post changes the stored lists.
     */
    @Override
    protected final List<WineResource> getFeeds() {
        ArrayList<WineResource> resources = new ArrayList<WineResource>();
        appendCursorItems(resources, "key_feed_trade_friends");
        appendCursorItems(resources, "key_myself_trade_upload_later");
        Collections.sort(resources);
        return resources;
    }

    private void appendCursorItems(ArrayList<WineResource> resources, String key) {
        // Without an attached context nothing is appended and the list is left as it was.
        if (attachedContext != null) {
            Cursor cursor = ResourceDao.queryResourcesByKey(attachedContext, key);
            if (cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                // The finally block closes the cursor even if building a WineResource from a row
                // throws.
                try {
                    // Entries from the upload-later list are marked as still uploading.
                    boolean isMyselfBackground = key.equals("key_myself_trade_upload_later");
                    while (cursor.moveToNext()) {
                        WineResource resource = new WineResource(cursor);
                        resource.isBackgroundUploading = isMyselfBackground ;
                        resources.add(resource);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    protected final String getEmptyText() {
        return getString(R.string.wine_empty_trade);
    }

    private Handler handler2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the start and the completion of a background post are watched, so the feed is
        // reloaded at each of these points.
        IntentFilter filter = new IntentFilter("ACTION_NEW_FEED_POST_IN_BACKGROUND");
        filter.addAction("ACTION_NEW_FEED_POST_IN_BACKGROUND_COMPLETE");
        attachedContext.registerReceiver(receiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate; without it the receiver would stay registered
        // after the fragment is destroyed.
        attachedContext.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_NEW_FEED_POST_IN_BACKGROUND".equals(action) || "ACTION_NEW_FEED_POST_IN_BACKGROUND_COMPLETE".equals(action)) {

                // The stored lists are read in doInBackground, and the shown feeds are replaced
                // only in onPostExecute once that read has finished.
                new BackgroundTask() {

                    @Override
                    protected final Object doInBackground(Object... pArgs) {
                        return getFeeds();
                    }

                    @Override
                    protected final void onPostExecute(Object results) {
                        List<WineResource> res = (List<WineResource>) results;
                        super.onPostExecute(res);

                        // A null result leaves the current feeds and the adapter untouched.
                        if (res != null) {
                            feeds.clear();
                            feeds.addAll(res);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }.execute();
            }
        }

    };

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences settings = attachedContext.getSharedPreferences("wine_settings",
                Context.MODE_PRIVATE);
        // The update flag can be set in either of two stores; both are cleared before the refresh
        // is scheduled, so a set flag triggers it once.
        if (settings.getBoolean("needs_update_trade", false) || AppContext.getPreference(
                "needs_update_trade", "0").equals(
                "1")) {
            settings.edit().putBoolean("needs_update_trade", false).commit();
            AppContext.putPreference("needs_update_trade", "0");
            handler2 = new Handler();
            // After a 500 ms delay listView.completeRefresh is called.
            handler2.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    listView.completeRefresh();
                }
            }, 500);
        }
    }

    @Override
    public final boolean canGoBack() {
        // If an open sheet is cancelled, the back press is consumed here; otherwise the base class
        // decides.
        if (actionSheet3 != null) {
            if (actionSheet3.cancel()) {
                return true;
            }
        }
        return super.canGoBack();
    }

    @Override
    public void onClick(View view) {
        TradeTimelineFragment p = TradeTimelineFragment.this;
        actionSheet3 = ActionSheet.newInstance(
                new String[]{p.getString(R.string.trade_my_buy), p.getString(R.string.trade_my_sold)}, p, null);
        actionSheet3.show(getFragmentManager());
    }

    @Override
    public void onClick(ActionSheet sheet, int which) {
        // Index 0 is the first sheet item (my purchases); any other index opens the sales list.
        if (which == 0) {
            startTradeActivity(PurchaseFragment.class.getName());
        } else {
            startTradeActivity(TransMySalesFragment.class.getName());
        }
    }

    private void startTradeActivity(String tag) {
        Intent intent = new Intent(getActivity(), TradeTimelineActivity.class);
        // The "tag" extra carries the fragment class name that TradeTimelineActivity is asked to
        // show.
        intent.putExtra("tag", tag);
        startActivity(intent);
    }
}
