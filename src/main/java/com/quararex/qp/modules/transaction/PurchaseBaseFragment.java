/*
 * Shows the user's purchase orders in a pull-to-refresh list, with a seller chat, a link to the
 * bought item and a pay flow for each order. At start, background tasks load cached orders and the
 * contact-name cache. After that, the list's two callbacks keep the shared feeds list current: a
 * pull reloads and replaces it, and paging adds the next batch. PurchaseAdapter binds orders to
 * recycled rows. Each row's ViewHolder records the current position, so click listeners created
 * once per row act on the order shown now. Orders awaiting payment show a 15-minute countdown. An
 * optional PurchaseViews provider supplies the overlay views that the collapse animations and back
 * handling drive.
 */
package com.quararex.qp.modules.transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.player.VideoPlayer;
import com.quararex.youni.wine.modules.timeline.player.VideoPlayerBeforeICS;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;
import com.quararex.youni.wine.modules.timeline.widget.DashView;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;
import com.quararex.youni.wine.storage.ApiLevel;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the two order sources: loadCachedFeeds for the first fill, and loadFeeds for
 * pull refresh and paging. Row binding, clicks and the pay flow all live here.
 */
@SuppressLint("NewApi")
public abstract class PurchaseBaseFragment extends WineBaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Created in onActivityCreated. Its row count is feeds.size(), so feeds must exist before it
     * is bound.
     */
    protected PurchaseAdapter adapter;
    /**
     * The single backing list for the adapter. A refresh replaces its contents, while paging and
     * the startup cache load append to it. Row click handlers index into it by holder position.
     */
    protected ArrayList<PurchaseOrder> feeds;
    protected TextView emptyView;
    /**
     * Paging callback: onRefresh fetches orders using the last shown order's updateTime as cursor,
     * and onRefreshComplete appends them.
     */
    private RefreshableListView.RefreshCallback loadMoreListener;
    /**
     * Pull-to-refresh callback: onRefresh reloads from timestamp 0 and replaces feeds, and
     * onRefreshComplete updates the empty state and redraws.
     */
    private RefreshableListView.RefreshListener refreshListener;
    /**
     * Found in onCreateView, which the fragment lifecycle runs before onActivityCreated wires the
     * adapter and callbacks to it.
     */
    protected ProgressRefreshListView listView;

    /**
     * Supplies the overlay views that collapseTop and collapseBottom animate. When viewProvider is
     * null these views stay unset and the toggle gets no listener.
     */
    public interface PurchaseViews {
        ImageView getCoverImage();

        View getToggleView();

        View getDetailView();

        AnimatedImageView getAnimatedImage();

        VideoPlayerBeforeICS getVideoPlayer();
    }

    /**
     * Copied from viewProvider in onActivityCreated; unset when no provider was given.
     */
    ImageView coverImage;
    View toggleView;
    View detailView;
    AnimatedImageView animatedImage;

    /**
     * 25 dp converted to pixels and rounded to the nearest whole pixel. For example, density 2.0
     * gives 50.5 truncated to 50, and density 1.5 gives 38.
     */
    int dpOffset;
    PurchaseViews viewProvider;
    /**
     * Toggle clicks and canGoBack check topExpanded first, so when both flags are set only the top
     * overlay is collapsed per call.
     */
    boolean topExpanded;
    boolean bottomExpanded;
    /**
     * End scale of the cover in collapseTop, which animates scaleX and scaleY from 1 to this
     * value.
     */
    float scaleTarget;
    /**
     * End x and y of the cover in collapseTop.
     */
    private float targetX, targetY;
    private boolean resumeRefresh = false;//返回时是否刷新

    /**
     * Start x and y of the cover in collapseTop; both hold -1 until assigned.
     */
    private float startX = -1, startY = -1;
    /**
     * Loads SdidNameCache off the main thread, then redraws the rows. onActivityCreated starts it
     * only when the cache is not loaded yet.
     */
    final class MarkReadTask extends BackgroundTask{

        @Override
        protected Object runInBackground(Object... params) {
            SdidNameCache.load(attachedContext.getContentResolver(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((Void)result);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Startup fill from loadCachedFeeds. A non-empty result is appended to feeds on the main
     * thread; an empty or failed load calls listView.completeRefresh instead.
     */
    final class LoadFeedsTask extends BackgroundTask {

        @Override
        protected Object runInBackground(Object... params) {
            return this.fetchFeeds();
        }

        @Override
        protected void onPostExecute(Object result) {
            List<PurchaseOrder> result2 = (List<PurchaseOrder>) result;
            if (result2 == null || result2.size() == 0)
                listView.completeRefresh();
            else {
                // Appends rather than replaces, so orders a pull refresh already placed in feeds
                // stay.
                feeds.addAll(result2);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs on the background thread. Any exception from loadCachedFeeds is swallowed and
         * treated as an empty result, which then gets the 500 ms sleep and returns null.
         */
        private List<PurchaseOrder> fetchFeeds() {
            List<PurchaseOrder> result = null;
            try {
                result = loadCachedFeeds();
            } catch (Exception e) {

            }

            if (result == null || result.size() == 0) {
                // brief pause when nothing was loaded
                try {
                    // Blocks the background worker, not the UI thread. An interrupt only prints
                    // its trace, and the method still returns.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    //刷新方法
    public final void refresh() {
        // The trade click calls this when a cached record shows paid. onActivityResult, onResume
        // and the startup timer call listView.completeRefresh directly.
        this.listView.completeRefresh();
    }

    /**
     * Fetches one resource's detail by id and opens FeedDetailActivity for it. The context is held
     * through a WeakReference; if that context has been collected by either phase, the task does
     * nothing.
     */
    private static final class FeedFetchTask extends AsyncTask {

        private WeakReference<Context> contextRef;

        public FeedFetchTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Callers pass a String[] to execute, so the varargs array is that String[] and the
            // cast holds. Only the first id is used.
            String resourceId = ((String[]) params)[0];

            if (this.contextRef != null) {
                Context context = this.contextRef.get();
                if (context != null) {
                    ResourceDetailRequest request = ResourceDetailRequest.newResourceDetail(new String[]{resourceId});
                    // Blocks this worker thread until the response arrives.
                    ResourceListResponse response = (ResourceListResponse) RequestDispatcher.sendSync(request,
                            context);
                    // Only result code 0 with at least one result yields a resource. Any other
                    // outcome returns null, and onPostExecute then opens nothing.
                    if (response.getResultCode() == 0) {
                        ArrayList<WineResource> resources = response.getResults();
                        if (resources != null && resources.size() > 0) {
                            return resources.get(0);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            WineResource resource = (WineResource) result;
            if (resource != null && this.contextRef != null) {
                Context context = this.contextRef.get();
                if (context != null) {
                    Intent intent = new Intent(context, FeedDetailActivity.class);
                    ArrayList<WineResource> feeds = new ArrayList<WineResource>();
                    feeds.add(resource);
                    // Same extra key that onItemClick uses, but here the list holds a
                    // WineResource.
                    intent.putExtra("PARAM_FEEDS", feeds);
                    context.startActivity(intent);
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, so the adapter and callbacks below can only run after onActivityCreated
        // has started.
        feeds = new ArrayList<PurchaseOrder>();
        loadMoreListener = new RefreshableListView.RefreshCallback() {
            // Reassigned on every onRefresh; null means there is nothing to append in
            // onRefreshComplete.
            List<PurchaseOrder> pendingFeeds;
            @Override
            public void onRefreshPrepare() {

            }

            @Override
            public final void onRefresh() {
                long maxTime = 0;
                if (feeds.size() > 0) {
                    // updateTime is a string, and Long.valueOf throws on a non-numeric value. An
                    // empty feeds list sends cursor 0.
                    maxTime = Long.valueOf(feeds.get(feeds.size() - 1).updateTime);
                }
                // The load-more and refresh callbacks fill the pending lists, and feeds itself is only
                // touched in the complete callbacks. The list view is presumably running these in
                // two phases, so the adapter should not see partial changes.
                pendingFeeds = loadFeeds(maxTime, false);
                if(pendingFeeds != null)
                    Collections.sort(pendingFeeds);
            }

            @Override
            public final void onRefreshComplete() {
                if (pendingFeeds != null) {
                    feeds.addAll(pendingFeeds);
                    adapter.notifyDataSetChanged();
                    // empty is true exactly when feeds has no items; setListEmpty then swaps the
                    // list for emptyView.
                    boolean empty = (feeds.size() > 0) ? false : true;
                    setListEmpty(empty);
                    adapter.notifyDataSetChanged();
                }

            }
        };

        refreshListener = new RefreshableListView.RefreshListener() {

            @Override
            public final void onRefreshPrepare() {
            }

            @Override
            public final void onRefresh() {
                // Timestamp 0 with isRefresh true requests a full reload. A null result leaves the
                // current feeds untouched, while an empty list clears them.
                List<PurchaseOrder> fs = loadFeeds(0, true);
                if (fs != null) {
                    Collections.sort(fs);
                    feeds.clear();
                    feeds.addAll(fs);
                }
            }

            @Override
            public final void onRefreshComplete() {
                // Runs even when onRefresh got null, so the empty view reflects whatever feeds
                // holds now.
                boolean empty = (feeds.size() > 0) ? false : true;
                setListEmpty(empty);
                adapter.notifyDataSetChanged();
            }

        };
        // The adapter is bound before the startup tasks start, so their notifyDataSetChanged calls
        // redraw a bound list.
        adapter = new PurchaseAdapter(attachedContext);
        listView.setAdapter(adapter);
        listView.setRefreshListener(refreshListener);
        listView.setRefreshCallback(loadMoreListener);
        listView.setOnScrollListener(this);
        // Without a provider, the overlay fields stay null and the toggle gets no click listener.
        if (viewProvider != null) {
            PurchaseViews views = viewProvider;
            coverImage = views.getCoverImage();
            toggleView = views.getToggleView();
            detailView = views.getDetailView();
            animatedImage = views.getAnimatedImage();

            dpOffset = (int) (attachedContext.getResources().getDisplayMetrics().density * 25 + 0.5f);
            toggleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (topExpanded) {
                        collapseTop();
                    } else if (bottomExpanded) {
                        collapseBottom();
                    }
                }
            });
        }

        // Skipped once SdidNameCache reports loaded. When the task finishes it only redraws rows.
        if (!SdidNameCache.isLoaded()) {
            new MarkReadTask().start(new Void[0]);
        }
        new LoadFeedsTask().start(new Void[0]);
        // Calls listView.completeRefresh 500 ms later on the main thread, whether or not
        // LoadFeedsTask has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.completeRefresh();
            }
        }, 500);

    }

    /**
     * The cover shrinks from scale 1 to scaleTarget and moves from (startX, startY) to (targetX,
     * targetY) over 250 ms with deceleration. Meanwhile detailView scales from 0.96 to 1 and
     * toggleView fades out. When the cover's set ends, the cover and toggle become GONE.
     */
    private void collapseTop() {
        // Cleared before animating, so a second back press or toggle click during the animation
        // skips this overlay.
        topExpanded = false;
        ObjectAnimator xScale = ObjectAnimator.ofFloat(coverImage,"scaleX", 1, scaleTarget).setDuration(250);
        ObjectAnimator yScale = ObjectAnimator.ofFloat(coverImage,"scaleY", 1, scaleTarget).setDuration(250);
        ObjectAnimator xTranslate = ObjectAnimator.ofFloat(coverImage,"x", startX, targetX).setDuration(250);
        ObjectAnimator yTranslate = ObjectAnimator.ofFloat(coverImage,"y", startY, targetY).setDuration(250);
        AnimatorSet animators = new AnimatorSet();
        animators.playTogether(xScale, yScale, xTranslate, yTranslate);
        DecelerateInterpolator interpolator2 = new DecelerateInterpolator();
        animators.setInterpolator(interpolator2);

        animators.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Before ICS the video player is reset when the collapse starts, which
                // dereferences viewProvider.
                if (ApiLevel.isPreIcs()) {
                    viewProvider.getVideoPlayer().reset();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                coverImage.clearAnimation();
                coverImage.setVisibility(View.GONE);
                toggleView.clearAnimation();
                toggleView.setVisibility(View.GONE);
            }
        });

        ObjectAnimator collapseXScale = ObjectAnimator.ofFloat(detailView, "scaleX", 0.96f,
                1).setDuration(250);
        ObjectAnimator collapseYScale = ObjectAnimator.ofFloat(detailView, "scaleY", 0.96f,
                1).setDuration(250);
        AnimatorSet collapseAnimators = new AnimatorSet();
        collapseAnimators.playTogether(collapseXScale, collapseYScale);

        ObjectAnimator toggleAlpha = ObjectAnimator.ofFloat(toggleView, "alpha",
                1, 0).setDuration(250);
        // All three animations start together and last 250 ms each; only the cover set's listener
        // hides views.
        toggleAlpha.start();
        collapseAnimators.start();

        animators.start();
    }

    /**
     * detailView scales from 0.96 to 1, toggleView fades out, and animatedImage runs its
     * transition with true. Unlike collapseTop, the hide-on-end listener sits on the fade
     * animation.
     */
    private void collapseBottom() {
        bottomExpanded = false;

        ObjectAnimator collapseXScale = ObjectAnimator.ofFloat(detailView, "scaleX", 0.96f,
                1).setDuration(250);
        ObjectAnimator collapseYScale = ObjectAnimator.ofFloat(detailView, "scaleY", 0.96f,
                1).setDuration(250);
        AnimatorSet collapseAnimators = new AnimatorSet();
        collapseAnimators.playTogether(collapseXScale, collapseYScale);

        ObjectAnimator toggleAlpha = ObjectAnimator.ofFloat(toggleView, "alpha",
                1, 0).setDuration(250);
        toggleAlpha.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                if (ApiLevel.isPreIcs()) {
                    viewProvider.getVideoPlayer().reset();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                coverImage.clearAnimation();
                coverImage.setVisibility(View.GONE);
                toggleView.clearAnimation();
                toggleView.setVisibility(View.GONE);
            }
        });
        toggleAlpha.start();

        collapseAnimators.start();

        animatedImage.animateTransition(true);
    }

    /**
     * Returns true when the back press was consumed by collapsing an overlay, and false when
     * nothing was expanded.
     */
    @Override
    public final boolean canGoBack() {
        boolean value = false;
        if (topExpanded) {
            collapseTop();
            value = true;
        } else if (bottomExpanded) {
            collapseBottom();
            value = true;
        }
        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps list position p to feeds index p - 1; for example, position 3 opens feeds.get(2).
        // The detail screen gets a one-item list, and PARAM_INDEX 0 points at that item.
        Intent intent = new Intent(attachedContext, FeedDetailActivity.class);
        ArrayList<PurchaseOrder> feedList = new ArrayList<PurchaseOrder>();
        feedList.add(feeds.get(position - 1));
        intent.putExtra("PARAM_FEEDS", feedList);
        intent.putExtra("PARAM_INDEX", 0);
        startActivity(intent);
    }
    /**
     * Pauses each tracked playing player that is not fully on screen. A player counts as visible
     * only when it has a visible rect whose height equals its own height, so a half-scrolled
     * player is paused.
     */
    @Override
    public void onScroll(AbsListView listView, int firstVisible, int visibleCount, int totalCount) {
        int index = 0;
        for (VideoPlayer player : playingPlayers) {
            boolean isVisible = player.getLocalVisibleRect(visibleRect) && visibleRect.height() == player.getHeight();
            if (!isVisible) {
                // Refilled from index 0 on each scroll; only the first index entries are read
                // below.
                this.visiblePlayers[index] = player;
                index++;
            }
        }
        if (index > 0) {
            for (int i = 0; i < index; i++) {
                this.visiblePlayers[i].pausePlayback();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {

    }


    /**
     * Shows either the list or emptyView, never both.
     */
    private void setListEmpty(boolean empty) {
        if (empty) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result calls completeRefresh; the request code and other result codes are
        // ignored.
        if(resultCode == Activity.RESULT_OK) {
            listView.completeRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared here. The null check covers a resume before onCreateView has set the
        // list.
        if(resumeRefresh) {//返回时是否刷新
            resumeRefresh = false;
            if(listView != null) {
                listView.completeRefresh();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the countdown text for a 15-minute payment window that starts at createTime. Once the
     * window has passed, it marks the order expired.
     */
    private String buildWaitingText(PurchaseOrder info, long createTime) {
        String result = null;
        long currentTime = System.currentTimeMillis();
        long orderTime = createTime;
        // Clamps createTime to at least one second in the past, so a future createTime counts as
        // just created.
        if (orderTime > System.currentTimeMillis() - 1 * 1000) {
            orderTime = System.currentTimeMillis() - 1 * 1000;
        }
        // Elapsed whole seconds; for example, an order created 450 s ago gives 450.
        int remainDuration = (int) ((currentTime - orderTime) / (1 * 1000));
        // Zero can still occur because currentTime was read before the clamp's own clock reads;
        // then the full 15 minutes is shown.
        if (remainDuration <= 0) {
            result = String.format(attachedContext.getResources().getString(R.string.qp_pay_waiting_time),
                            15);
        } else {
            // For example, 960 s elapsed is 16 minutes, so the order's own payState becomes "3"
            // and the error text is returned. getView's second call and the trade click then see
            // state 3.
            if (remainDuration / 60 >= 15) {
                info.payState = String.valueOf(3);
                result = attachedContext.getResources().getString(R.string.qp_order_error);
                return result;
            } else {
                // For example, 450 s elapsed gives 450 / 60 = 7 and 7 % 60 = 7, so 15 - 7 = 8
                // minutes is shown. The % 60 changes nothing for values below 15.
                result = String.format(attachedContext.getResources().getString(R.string.qp_pay_waiting_time),
                        15 - (remainDuration / 60) % 60);
            }
        }

        return result;

    }

    /**
     * Called on a background thread by LoadFeedsTask. A null result or a thrown exception is
     * treated as empty.
     */
    protected abstract List<PurchaseOrder> loadCachedFeeds();
    /**
     * Called from the list callbacks in two ways: timestamp 0 with isRefresh true for a full
     * reload, or the last order's updateTime with false for the next page. A null result leaves
     * feeds unchanged.
     */
    protected abstract List<PurchaseOrder> loadFeeds(long timestamp, boolean isRefresh);

    /**
     * Binds feeds to recycled rows. As a VideoPlayer.PlayListener it also keeps playingPlayers in
     * step with playback, so onScroll can pause players.
     */
    final class PurchaseAdapter extends BaseAdapter implements VideoPlayer.PlayListener {

        private LayoutInflater inflater;

        public PurchaseAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {

            return feeds.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {

            return 0;
        }

        /**
         * A row is inflated and given its click listeners once. Later binds only change the
         * holder's position and the row contents.
         */
        @SuppressWarnings({"deprecation"})
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_my_purchase_list, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.layout_image);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
                holder.dashLine = (DashView) convertView.findViewById(R.id.dash_line);
                holder.layoutLine = (DashView) convertView.findViewById(R.id.layout_line);
                if (holder.dashLine != null) {
                    // Both dash views are null-checked, and each is dimmed with the same ARGB
                    // gray.
                    holder.dashLine.setDimmed(0xFFD5D5D5);
                }
                if (holder.layoutLine != null) {
                    holder.layoutLine.setDimmed(0xFFD5D5D5);
                }

                holder.chatButton = (ImageView) convertView.findViewById(R.id.img_chat);
                // Each clickable view carries its holder as tag. The listener reads
                // holder.position at click time and so acts on the order the recycled row shows
                // now.
                holder.chatButton.setTag(holder);

                holder.chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final ViewHolder holder = (ViewHolder) v.getTag();
                        PurchaseOrder order = feeds.get(holder.position);

                        ConversationInfo ci = new ConversationInfo();
                        // The chat opens with only the seller's phone number as the conversation
                        // address.
                        ci.address = order.sellerPhone;
                        Intent it = new Intent(getActivity(), ChatActivity.class);
                        it.putExtra("item",ci);
                        startActivity(it);
                    }
                });

                holder.valueView = (TextView) convertView.findViewById(R.id.text_value);
                holder.timeView = (TextView) convertView.findViewById(R.id.text_time);
                holder.playButton = (ImageView) convertView.findViewById(R.id.btn_play);
                holder.contentImage = (BasicLazyLoadImageView) convertView.findViewById(R.id.image_content);
                holder.contentView = (TextView) convertView.findViewById(R.id.text_content);
                holder.stateLayout = (RelativeLayout) convertView.findViewById(R.id.layout_state);
                holder.goodsLayout = (RelativeLayout) convertView.findViewById(R.id.layout_goods);
                holder.goodsLayout.setTag(holder);
                holder.goodsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        PurchaseOrder order = feeds.get(holder.position);

                        FeedFetchTask task = new FeedFetchTask(attachedContext);
                        String resourceId = order.resourceId;
                        if (!TextUtils.isEmpty(resourceId)) {
                            // From API 11 on, execute runs tasks one at a time, so this branch
                            // passes the thread pool executor to run in parallel. An empty or null
                            // resourceId opens nothing.
                            if (Build.VERSION.SDK_INT < 11) {
                                task.execute(new String[]{resourceId});
                            } else {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{resourceId});
                            }
                        }
                    }
                });
                holder.remindTimeView = (TextView) convertView.findViewById(R.id.text_remindtime);
                holder.payStateView = (TextView) convertView.findViewById(R.id.text_paystate);
                holder.tradeButton = (Button) convertView.findViewById(R.id.btn_trade);
                holder.tradeButton.setTag(holder);
                holder.tradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        PurchaseOrder order = feeds.get(holder.position);
                        // Integer.valueOf throws on a null or non-numeric payState.
                        // buildWaitingText sets state 3 for expired orders.
                        int state = Integer.valueOf(order.payState);
                        if (state == 3) {//已过期
                            Toast.makeText(attachedContext, attachedContext.getResources().getString(R.string.qp_order_repay_tips), Toast.LENGTH_SHORT).show();
                        } else {
                            //跳转到交易详情界面
                            OrderRecord record = new OrderRecord();
                            record.setTitle(SendMoneyHelper.getSelfMobileNumber());
                            // The price is parsed as a float and formatted to two decimals. For
                            // example, "12.5" becomes "     12.50", then "12.50" after trim.
                            record.setCover(String.format("%10.2f", Float.valueOf(order.price) * 1.0F).trim());
                            record.setContent(order.sellerPhone);
                            record.setDescription(order.orderNo);
                            record.setImage(order.content);
                            record.setOwner(order.resourceId);
                            record.setTag(PersonInfoManager.getNickName(true));
                            record.setNickname(order.sellerName);
                            record.setLocation(order.thumbUrl);
                            OrderRecord temp;
                            // The cache key is "feed" plus the order number. On the first click
                            // the new record is stored and the trade screen launches. A stored
                            // record with status 2 ends here as paid. Any other stored status
                            // launches with the new record and leaves the old record cached.
                            temp = (OrderRecord) QpSdk.getInstance().getCache().get("feed"
                                    + record.getDescription());
                            if (temp == null) {
                                QpSdk.getInstance().getCache().put("feed"
                                        + record.getDescription(), record);
                            } else if (temp.getStatus() == 2) {//已支付
                                refresh();
                                QpSdk.getInstance().getCache().remove("feed"
                                        + record.getDescription());
                                // Changes the row in place to the paid look and returns before any
                                // activity starts.
                                holder.tradeButton.setVisibility(View.GONE);
                                holder.payStateView.setText(attachedContext.getResources().getString(R.string.qp_already_payed));
                                holder.payStateView.setTextColor(Color.parseColor("#939393"));
                                return;
                            }
                            Intent intent = new Intent();
                            // NO_HISTORY keeps TradeConfirmActivity off the back stack once the
                            // user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("PARAM_EXIST_FEED_ID", record);
                            intent.setClass(attachedContext, TradeConfirmActivity.class);
                            attachedContext.startActivity(intent);
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, including reuse, so the tag-based listeners always point at the
            // current order.
            holder.position = position;
            PurchaseOrder feed = feeds.get(position);

            // mediaType 1 is text, 2 is image and 3 is video. Any other value changes no
            // visibility and keeps the recycled row's previous layout and itemState.
            if (feed.mediaType == 1) {
                holder.imageLayout.setVisibility(View.GONE);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.itemState = 1;
            } else if (feed.mediaType == 2) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.contentImage.loadUrl(feed.thumbUrl);
                // Image rows tag contentImage with the order, and video rows tag it with the
                // thumbnail URL string.
                holder.contentImage.setTag(feed);
                holder.playButton.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.itemState = 2;
            } else if (feed.mediaType == 3) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.playButton.setTag(holder);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.contentImage.setTag(feed.thumbUrl);
                holder.contentImage.loadUrl(feed.thumbUrl);
                holder.itemState = 3;
            }
            holder.contentView.setText(SpanFormatter.buildSnippet(attachedContext, feed.content, 0));
            holder.nameView.setText(resolveName(feed.sellerPhone, feed.sellerName));
            // The price is shown as a fullwidth currency sign, a space and the raw price string.
            holder.valueView.setText("\uffe5 " + feed.price);

            holder.timeView.setText(TimeFormatter.format(Long.valueOf(feed.createTime), attachedContext));

            // PayState "1" (awaiting payment) and the expired "3" show the trade button. Every
            // other value renders as already paid with the trade button hidden. Integer.valueOf
            // throws on a null or non-numeric payState.
            if (Integer.valueOf(feed.payState) == 1 || Integer.valueOf(feed.payState) == 3) {
                holder.stateLayout.setVisibility(View.GONE);
                holder.remindTimeView.setVisibility(View.VISIBLE);
                holder.remindTimeView.setText(buildWaitingText(feed, Long.valueOf(feed.createTime)));
                holder.tradeButton.setVisibility(View.VISIBLE);
                // buildWaitingText runs twice per bind. The first call may already set payState to
                // "3", which the trade click later reads.
                holder.tradeButton.setText(new StringBuilder(attachedContext.getResources().getString(R.string.qp_to_pay)).append("(").append(buildWaitingText(feed, Long.valueOf(feed.createTime))).append(")").toString());
                holder.payStateView.setTextColor(Color.parseColor("#ff7623"));
                holder.payStateView.setText(attachedContext.getResources().getString(R.string.qp_wait_paying));
            } else {
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.remindTimeView.setVisibility(View.GONE);
                holder.tradeButton.setVisibility(View.GONE);
                holder.payStateView.setText(attachedContext.getResources().getString(R.string.qp_already_payed));
                holder.payStateView.setTextColor(Color.parseColor("#939393"));
            }
            return convertView;
        }

        @Override
        public final void onPlaybackStarted(VideoPlayer player) {
            // The contains checks keep each player in the list at most once.
            if (!playingPlayers.contains(player)) {
                playingPlayers.add(player);
            }
        }

        @Override
        public final void onPlaybackStopped(VideoPlayer player) {
            if (playingPlayers.contains(player)) {
                playingPlayers.remove(player);
            }
        }
    }

    /**
     * Per-row view cache stored as the row's tag. position and itemState are rewritten on each
     * bind.
     */
    static final class ViewHolder {

        public int position;
        public int itemState;// 1为文本项, 2为图片项, 3为视频项
        FrameLayout imageLayout;
        TextView nameView;
        DashView dashLine;
        DashView layoutLine;
        ImageView chatButton;

        TextView valueView;
        TextView timeView;
        ImageView playButton;
        BasicLazyLoadImageView contentImage;
        TextView contentView;
        View stateLayout;
        RelativeLayout goodsLayout;
        TextView remindTimeView;
        TextView payStateView;
        Button tradeButton;
    }

    /**
     * Players currently playing, added and removed by the adapter's play callbacks and scanned by
     * onScroll.
     */
    ArrayList<VideoPlayer> playingPlayers = new ArrayList<VideoPlayer>();
    /**
     * Reused for every getLocalVisibleRect call in onScroll instead of allocating one per player.
     */
    Rect visibleRect = new Rect();
    /**
     * Scratch array with 5 slots that onScroll fills from index 0 with the players to pause.
     */
    VideoPlayer[] visiblePlayers = new VideoPlayer[5];

    /**
     * Prefers the contact name found for the phone. It falls back to name when the lookup is empty
     * or returns the number itself, as judged by PhoneNumberUtils.compare.
     */
    private String resolveName(String phone, String name) {
        String value = ContactNameResolver.getInstance().lookupName(attachedContext, phone);
        if (TextUtils.isEmpty(value) || PhoneNumberUtils.compare(phone, value)) {
            value = name;
        }
        return value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 创建布局填充对象，该对象定义于我的布局XML文件
        View v = inflater.inflate(R.layout.fragment_my_purchase, container, false);

        // Both views are looked up here and are used from onActivityCreated on.
        listView = (ProgressRefreshListView) v.findViewById(R.id.list);
        emptyView = (TextView) v.findViewById(R.id.empty_tv);
        return v;
    }
}
